/*
 * Declares a class with no members beyond Java's implicit default constructor.
 */
package org.jeecg.modules.extbpm.process.adapter.node;

public class EmptyNodeCreator {

}
