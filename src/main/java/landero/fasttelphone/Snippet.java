/*
 * Holds an empty main method that does nothing when run.
 */
package landero.fasttelphone;

public class Snippet {

	public static void main(String[] args) {
	}

}
