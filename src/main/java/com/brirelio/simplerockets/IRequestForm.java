/*
 * A form that takes request data through SetRequestData and, once hidden, reports its success,
 * result or error and runs the callback.
 */
package com.brirelio.simplerockets;

/**
 * A form that takes request data and reports its result when it is hidden.
 */
public interface IRequestForm
{
	boolean IsSuccess();
	String GetRequestResult();
	String GetRequestError();
	void SetRequestCallback(Runnable callback);
	void SetRequestData(String requestData);
}
