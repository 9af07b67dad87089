/*
 * Checked exception whose message tells the user why the CSV input was rejected.
 */
package ch.wsl.fps.knn.model;

public class InvalidInputFormatException extends Exception {

	public InvalidInputFormatException(String msg) {
		super(msg);
	}
}
