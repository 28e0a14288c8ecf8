// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

/** Definition of one configuration element. */
public interface IElementDef {

    IElementDef[] getOperationDefs();

    String getShortElementName();
}
