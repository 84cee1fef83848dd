package gui;

/**
 * A window or table model whose texts follow the chosen language.
 */
public interface Translatable {
    void setLanguage(String[] language);
}
