/*
 * Value holding one text string, which describe returns unchanged.
 */
package unnamed;

public final class LabelText extends Value
{
	/** 显示的文字 */
	public String text;
	public LabelText(String value)
	{
		text = value;
	}
	
	/** 返回文字 */
	public final String describe()
	{
		return text;
	}
}
