/*
 * Template variable resolver that adds nothing but a constructor to the simple base resolver.
 */
package com.elnevik.jseclipse.template;

import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;

public class JsVariableResolver extends SimpleTemplateVariableResolver {

  public JsVariableResolver(String type, String description) {
    super(type, description);
  }

}
