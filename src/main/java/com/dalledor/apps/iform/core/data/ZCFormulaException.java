package com.dalledor.apps.iform.core.data;

import org.mozilla.javascript.EvaluatorException;

/**
 * A script that the formula engine could not compile or evaluate.
 */
public class ZCFormulaException extends Exception {

    public ZCFormulaException(EvaluatorException cause) {
        super(cause.getMessage(), cause);
    }
}
