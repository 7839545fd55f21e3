/*
 * Holds one click action of an ad as an immutable, serializable value, built only through create.
 * Only the value has a getter here. The id, name, type and icon are kept and travel with the
 * object when it is serialized.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;

import java.io.Serializable;

/**
 * One action an ad offers when clicked; for a WEB action the value is the URL to open.
 */
public class CallToActionDefinition implements Serializable {

    /**
     * This number is declared explicitly, so deserialization checks against it rather than against
     * one computed from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mName;
    private final AdagogoCallToActionType mType;
    private final String mValue;
    private final String mIcon;

    private CallToActionDefinition(String id, String name, AdagogoCallToActionType type, String value,
                                   String icon) {
        mId = id;
        mName = name;
        mType = type;
        mValue = value;
        mIcon = icon;
    }

    public static CallToActionDefinition create(String id, String name, AdagogoCallToActionType type,
                                                String value, String icon) {
        return new CallToActionDefinition(id, name, type, value, icon);
    }

    public String getValue() {
        return mValue;
    }
}
