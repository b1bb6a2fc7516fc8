package com.jalnetia.resmd.net;

import com.jalnetia.util.concurrent.ExecutionException;

import java.util.ArrayList;
import java.util.List;

/** This class is used to wrap up the errors of multiple mandatory tasks failing in MultiHttpCallable.
 * The getErrors() method will return all the errors occurring during call() in
 * a list
 */
public class MultipleExecutionException extends ExecutionException {

	private static final long serialVersionUID = -2457417381622553605L;
	
	private final ArrayList<Throwable> errors;
	
    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getErrors().
     */
    public MultipleExecutionException(ArrayList<Throwable> errors){
    	this.errors = errors;
    }
    
    public List<Throwable> getErrors() {
    	return this.errors;
    }
}
