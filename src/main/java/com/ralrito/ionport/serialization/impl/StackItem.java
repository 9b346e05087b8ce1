package com.ralrito.ionport.serialization.impl;

/**
 * Reader stack item, for stateful tracking of Ion streams.
 */
public class StackItem {

	/**
	 * Kind of nesting that a reader stack entry tracks.
	 */
	public enum EType {
		eType_Unknown,
		eType_Marker,
		eType_Sequence
	}

    /**
     * Public and mutable, so holders may change the kind in place.
     */
    public EType type;

    public StackItem(EType type)
    {
        this.type = type;
    }

}
