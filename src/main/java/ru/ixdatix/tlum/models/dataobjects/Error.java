/*
 * Carries a status code and a list of messages. The no-argument form is an empty default, and the
 * code-only form fills in one fixed message.
 */
package ru.ixdatix.tlum.models.dataobjects;

import java.util.ArrayList;

import ru.ixdatix.tlum.utils.ConstantNetwork;

/**
 * The error envelope of every server reply: {"code": int, "errors": [String]}. Code 200 means
 * success.
 */
public class Error {
    private int code;
    private ArrayList<String> errors;

    public Error() {
        code = 0;
        errors = new ArrayList<>();
    }

    /**
     * An error made by the client itself. It carries one message, because callers show
     * getErrors().get(0) without checking the size.
     */
    public Error(int code) {
        this.code = code;
        errors = new ArrayList<>();
        // Example: ERROR_CODE_OFFLINE gives the offline message, and every other code gives the
        // data-processing message.
        if (code == ConstantNetwork.ERROR_CODE_OFFLINE) {
            errors.add("Нет сети");
        } else {
            errors.add("Ошибка обработки данных");
        }
    }

    public Error(int code, ArrayList<String> errors) {
        this.code = code;
        // The list is stored as given and may be null; RegistrationActivity.onError checks for
        // that before reading it.
        this.errors = errors;
    }

    public int getCode() {
        return code;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }
}
