package com.zalrelix.skin;

/**
* Component equivalent for a Java JSplitPane; it uses the base attributes only.
*/
public class ComponentSplitter extends ComponentTemplate
{
}
