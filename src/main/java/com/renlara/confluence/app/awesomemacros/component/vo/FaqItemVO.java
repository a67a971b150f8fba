package com.renlara.confluence.app.awesomemacros.component.vo;

/**
 * One question of a FAQ container: its label, colour, answer HTML and macro id; all stay null until set.
 */
public class FaqItemVO {
    private String label;
    private String color;
    private String valueHtml;
    private String macroId;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getValueHtml() {
        return valueHtml;
    }

    public void setValueHtml(String valueHtml) {
        this.valueHtml = valueHtml;
    }

    public String getMacroId() {
        return macroId;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }
}
