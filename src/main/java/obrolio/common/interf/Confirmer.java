package obrolio.common.interf;

/**
 * Blocking yes/no questions. The EnableAlways variant keeps an always-answer until it is cleared.
 */
public interface Confirmer {
	//Question popup
	public boolean waitForAnswerEnableAlways(String message, String title, boolean defaultAnswer);
	public boolean waitForAnswer(String message, String title, boolean defaultAnswer);
	/**
	 * Clear the dialog checkbox result which indicates always overwrite/do not overwrite 
	 */
	public void clearAlwaysResponse();
	
	

}
