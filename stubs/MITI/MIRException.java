/* Replacement for the maker's library class of the same name: the error of the model library. */
package MITI;

public class MIRException extends Exception
{
	public MIRException(String message)
	{
		super(message);
	}
}
