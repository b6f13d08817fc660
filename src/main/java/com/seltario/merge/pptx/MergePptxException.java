package com.seltario.merge.pptx;

/**
 * Wraps exceptions that occur during merging
 *
 */
public class MergePptxException extends Exception
{
	public MergePptxException(String message)
	{
		super(message);
	}
 /** Constructs a MergePptxException with the specified detailed message and
  * the exception that actually caused this exception to be thrown.
	 *
	 * @param message detailed message.
	 * @param cause throwable that caused the exception.
	 */
	public MergePptxException(String message, Exception cause) {
		super(message, cause);
	}
	/** Constructs a MergePptxException with the specified detailed message and
	 * the exception that actually caused this exception to be thrown.
	 *
	 * @param message detailed message.
	 * @param cause throwable that caused the exception.
	 */
	public MergePptxException(String message, Throwable cause) {
		super(message, cause);
	}
}
