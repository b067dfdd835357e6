package com.sf.xc3;

/**
 * SecureSign3S Exception Class
 */
public class XCException extends Exception {
	/**
	  * XCException Default constructor 
	  */
	public XCException() {
		super();
	}
	
	/**
	  * XCException constructor 
	  * @param message Exception message  
	  */
	public XCException(String message) {
		super(message);
	}
	
	/**
	  * XCException constructor
	  * @param number Error number retuned when XC3 API is failed.
	  */
	public XCException(int  number) {
		// The number becomes the message in decimal, so -1 gives "-1".
		super(Integer.toString(number));
	}
}
