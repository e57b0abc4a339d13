package com.ibm.openactivities.client.command;

import com.ibm.openactivities.client.command.impl.CommandFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface CommandFactory extends EFactory {
	/**
	 * The singleton instance of the factory
	 */
	CommandFactory eINSTANCE = CommandFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Command</em>'.
	 * 
	 * @return a new object of class '<em>Command</em>'.
	 * @generated
	 */
	Command createCommand();

	/**
	 * Returns a new object of class '<em>Command Set</em>'.
	 * 
	 * @return a new object of class '<em>Command Set</em>'.
	 * @generated
	 */
	CommandSet createCommandSet();

	/**
	 * Returns a new object of class '<em>Arg</em>'.
	 * 
	 * @return a new object of class '<em>Arg</em>'.
	 * @generated
	 */
	Arg createArg();

	/**
	 * Returns the package supported by this factory.
	 * 
	 * @return the package supported by this factory.
	 * @generated
	 */
	CommandPackage getCommandPackage();

}
