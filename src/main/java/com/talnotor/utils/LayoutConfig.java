/*
 * Mutable bundle of a view's position, size, text settings and style, defaulting to white centred
 * text on black with no border or gradient. reset restores every field, while resetText and
 * resetStyle restore only their own groups. carbonCopy builds a separate object with the same
 * values.
 */
package com.talnotor.utils;

public class LayoutConfig 
{
	public double m_left = 0.0;
	public double m_top = 0.0;
	public double m_width = 0.0;
	public double m_height = 0.0;
	public String m_borderColor = "";
	public double m_borderWidth = 0.0;
	public double m_cornerRadius = 0.0;
	public String m_textColor = "white";
	public String m_textStyle = "default";
	public String m_textAlign = "center";
	public String m_backgroundColor = "black";
	public String m_gradientStart = "";
	public String m_gradientEnd = "";
	
	public LayoutConfig(double left, double top, double width, double height)
	{
		m_left = left;
		m_top = top;
		m_width = width;
		m_height = height;
	}
	
	/**
	 * Unlike the constructor, this also zeroes the position and size.
	 */
	public void reset()
	{
		m_left = 0.0;
		m_top = 0.0;
		m_width = 0.0;
		m_height = 0.0;
		resetText();
		resetStyle();
	}
	
	public void resetText()
	{
		m_textColor = "white";
		m_textStyle = "default";
		m_textAlign = "center";
	}
	
	public void resetStyle()
	{
		m_borderColor = "";
		m_borderWidth = 0.0;
		m_cornerRadius = 0.0;
		m_backgroundColor = "black";
		m_gradientStart = "";
		m_gradientEnd = "";
	}
	
	/**
	 * Every field is a double or an immutable String, so copying the references is enough for
	 * changes to the copy to leave the original untouched.
	 */
	public static LayoutConfig carbonCopy(LayoutConfig inObject)
	{
		LayoutConfig outObject = new LayoutConfig(inObject.m_left, inObject.m_top, inObject.m_width, inObject.m_height);
		outObject.m_borderColor = inObject.m_borderColor;
		outObject.m_borderWidth = inObject.m_borderWidth;
		outObject.m_cornerRadius = inObject.m_cornerRadius;
		outObject.m_textColor = inObject.m_textColor;
		outObject.m_textStyle = inObject.m_textStyle;
		outObject.m_textAlign = inObject.m_textAlign;
		outObject.m_backgroundColor = inObject.m_backgroundColor;
		outObject.m_gradientStart = inObject.m_gradientStart;
		outObject.m_gradientEnd = inObject.m_gradientEnd;
		return outObject;
	}
}
