package br.com.cymeto.radio.wtcgoiania.enums;

/**
 * What a database task does.
 */
public enum Method {
    GET, GET_ALL, INSERT, UPDATE, DELETE
}
