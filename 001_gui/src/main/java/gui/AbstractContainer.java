package gui;

/**
 * Single type that combines the close handling, translation and component-styling interfaces for
 * the application's windows.
 */
public interface AbstractContainer extends Disposable, Translatable, ComponentInitialise {

}
