package com.obdaro.mlndata.content.exceptions;

/** A setting that the content needs is missing or unusable. */
public class InvalidSettingException extends RuntimeException {
    /**
     * It is unchecked, so it can be thrown from Func1 and other callbacks without wrapping.
     */
    public InvalidSettingException(String message) {
        super(message);
    }
}
