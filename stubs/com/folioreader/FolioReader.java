/*
 * Stand-in for the e-book reader (the reader library is not served): openBook checks that the
 * book's file is there and keeps the path of the book that it opened; it shows nothing.
 */
package com.folioreader;

import java.io.File;
import java.io.FileNotFoundException;

public class FolioReader {

    private static final FolioReader INSTANCE = new FolioReader();

    private Config config = new Config();
    private volatile String openedBook;

    public static FolioReader get() {
        return INSTANCE;
    }

    public FolioReader setConfig(Config config, boolean overrideConfig) {
        if (overrideConfig) {
            this.config = config;
        }
        return this;
    }

    public FolioReader openBook(String assetOrSdcardPath) throws FileNotFoundException {
        if (!new File(assetOrSdcardPath).isFile()) {
            throw new FileNotFoundException(assetOrSdcardPath);
        }
        openedBook = assetOrSdcardPath;
        return this;
    }

    public String getOpenedBook() {
        return openedBook;
    }
}
