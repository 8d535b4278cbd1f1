/*
 * Defines the template context type for JavaScript. Its constructor registers the standard global
 * variables, so templates in this context can use them.
 */
package com.elnevik.jseclipse.template;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * JavaScript templates context type
 * 
 */
public class JSTemplateContextType extends TemplateContextType {

  /**
   * Public identifier for this JavaScript template context.
   */
  public static final String JS_CONTEXT_TYPE = "com.elnevik.jseclipse.template.context";

  public JSTemplateContextType() {
    addGlobalResolvers();
  }

  /**
   * Registers resolvers for cursor, word and line selection, dollar, date, year, time and user.
   */
  private void addGlobalResolvers() {
    addResolver(new GlobalTemplateVariables.Cursor());
    addResolver(new GlobalTemplateVariables.WordSelection());
    addResolver(new GlobalTemplateVariables.LineSelection());
    addResolver(new GlobalTemplateVariables.Dollar());
    addResolver(new GlobalTemplateVariables.Date());
    addResolver(new GlobalTemplateVariables.Year());
    addResolver(new GlobalTemplateVariables.Time());
    addResolver(new GlobalTemplateVariables.User());
  }

}
