package com.zalrelix.skin;

/**
 * A named component template from the skin file. Frame components refer to it by name and take
 * their font, colours, border and margins from its attributes. Subclasses add the images of the
 * widget kinds that need them.
 */
public class ComponentTemplate
{
	private String name = "";
	private ComponentAttributes attributes = new ComponentAttributes();

	/**
	 * Debug dump to standard output.
	 */
	public void output()
	{
		System.out.println("\tComponent Template: " + name);
		System.out.println("\tClass: " + getClass().getName());
		attributes.output();
	}

	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	public ComponentAttributes getAttributes()
	{
		return attributes;
	}
}
