package com.talmetra.driver.spacenavigator;

/** An element of the binding model behind the preference page. */
public class ModelElement {
	ButtonController controller;
	ModelElement parent;
	Object modelObject;
	String name;
	String description;

	ModelElement(ButtonController controller) {
		this.controller = controller;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The Binding or ParameterizedCommand this element stands for. */
	public Object getModelObject() {
		return modelObject;
	}

	public ModelElement getParent() {
		return parent;
	}
}
