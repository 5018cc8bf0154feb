package com.bellarex.psjoy;

import com.bellarex.psjoy.enumeration.GamepadComponentType;

import java.util.List;

/**
 * The profile editor. So far it only gives GamepadActivity the components of a template.
 */
public class CreateProfileActivity extends TemplateActivity {

    /**
     * The components of the named template, in the template's order. The templates must have been
     * loaded (the profile chooser does it); an unknown name gives an empty list.
     */
    public static List<GamepadComponentType> getComponentTypes(String name) {
        return getTemplate(name);
    }
}
