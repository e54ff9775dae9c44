package com.zalrelix.skin;

/**
* Component equivalent for a Java JSlider; it uses the base attributes only.
*/
public class ComponentSlider extends ComponentTemplate
{
}
