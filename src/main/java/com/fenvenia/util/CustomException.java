/*
 * Groups the app's checked exception types as static nested classes of a final holder; the API
 * failures share the abstract ApiNoTimeoutException parent so callers can catch them together,
 * while database and storage failures extend Exception directly.
 */
package com.fenvenia.util;

public final class CustomException {

	abstract public static class ApiNoTimeoutException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static final class ApiErrorException extends ApiNoTimeoutException {
		private static final long serialVersionUID = 1L;

		private String reason;

		public ApiErrorException(String reason) {
			this.reason = reason;
		}

		/**
		 * Returns the reason given to the constructor, so the message is null if null was passed.
		 */
		@Override
		public String getMessage() {
			return reason;
		}
	}

	public static final class ApiUnparsableResponseException extends ApiNoTimeoutException {
		private static final long serialVersionUID = 1L;
	}

	public static final class ApiEmptyResponseException extends ApiNoTimeoutException {
		private static final long serialVersionUID = 1L;
	}

	public static final class DatabaseException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public static final class ExternalStorageException extends Exception {
		private static final long serialVersionUID = 1L;
	}

}
