package com.ibm.openactivities.client.command;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * This class contains static definitions and Javadoc descriptions of package-, class-, and field-level elements. In
 * addition, this interface can be used as a marker interface for implementing classes. Alternatively, use {@link
 * org.eclipse.emf.ecore.EObject#eClass() eClass()} and {@link org.eclipse.emf.ecore.EStructuralFeature#getFeatureID()
 * getFeatureID()} respectively (or {@link
 * org.eclipse.emf.ecore.InternalEObject#eStaticFeatureCount() eStaticFeatureCount()} and {@link
 * org.eclipse.emf.ecore.InternalEObject#eStaticOperationCount() eStaticOperationCount()} for unchanged features) in
 * contexts where performance is critical in order to perform a switch on a class hierarchy and/or features.
 * 
 * @generated
 */
public interface CommandPackage extends EPackage {

	/**
	 * The package name.
	 * 
	 * @generated
	 */
	String eNAME = "command";

	/**
	 * The package namespace URI.
	 * 
	 * @generated
	 */
	String eNS_URI = "http:///com/ibm/openactivities/client/command.ecore";

	/**
	 * The package namespace name.
	 * 
	 * @generated
	 */
	String eNS_PREFIX = "com.ibm.openactivities.client.command";

	/**
	 * The singleton instance of the package.
	 * 
	 * @generated
	 */
	CommandPackage eINSTANCE = com.ibm.openactivities.client.command.impl.CommandPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.openactivities.client.command.impl.CommandImpl <em>Command</em>}'
	 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see com.ibm.openactivities.client.command.impl.CommandImpl
	 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getCommand()
	 * @generated
	 */
	int COMMAND = 0;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND__NAME = 0;

	/**
	 * The feature id for the '<em><b>Result</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND__RESULT = 1;

	/**
	 * The feature id for the '<em><b>Args</b></em>' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND__ARGS = 2;

	/**
	 * The number of structural features of the '<em>Command</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.openactivities.client.command.impl.CommandSetImpl <em>Command
	 * Set</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see com.ibm.openactivities.client.command.impl.CommandSetImpl
	 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getCommandSet()
	 * @generated
	 */
	int COMMAND_SET = 1;

	/**
	 * The feature id for the '<em><b>Commands</b></em>' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET__COMMANDS = 0;

	/**
	 * The feature id for the '<em><b>Offline Online Map</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET__OFFLINE_ONLINE_MAP = 1;

	/**
	 * The feature id for the '<em><b>Online Offline Map</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET__ONLINE_OFFLINE_MAP = 2;

	/**
	 * The feature id for the '<em><b>Last Update Time</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET__LAST_UPDATE_TIME = 3;

	/**
	 * The feature id for the '<em><b>Last Update Time Map</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET__LAST_UPDATE_TIME_MAP = 4;

	/**
	 * The number of structural features of the '<em>Command Set</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int COMMAND_SET_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.openactivities.client.command.impl.ArgImpl <em>Arg</em>}' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @see com.ibm.openactivities.client.command.impl.ArgImpl
	 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getArg()
	 * @generated
	 */
	int ARG = 2;

	/**
	 * The feature id for the '<em><b>Arg Data</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARG__ARG_DATA = 0;

	/**
	 * The number of structural features of the '<em>Arg</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARG_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link
	 * com.ibm.openactivities.client.command.impl.EStringToELongMapEntryImpl <em>EString To ELong Map Entry</em>}'
	 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see com.ibm.openactivities.client.command.impl.EStringToELongMapEntryImpl
	 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getEStringToELongMapEntry()
	 * @generated
	 */
	int ESTRING_TO_ELONG_MAP_ENTRY = 3;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ESTRING_TO_ELONG_MAP_ENTRY__KEY = 0;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ESTRING_TO_ELONG_MAP_ENTRY__VALUE = 1;

	/**
	 * The number of structural features of the '<em>EString To ELong Map Entry</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ESTRING_TO_ELONG_MAP_ENTRY_FEATURE_COUNT = 2;

	/**
	 * Returns the meta object for class '{@link com.ibm.openactivities.client.command.Command <em>Command</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for class '<em>Command</em>'.
	 * @see com.ibm.openactivities.client.command.Command
	 * @generated
	 */
	EClass getCommand();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.openactivities.client.command.Command#getName
	 * <em>Name</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.ibm.openactivities.client.command.Command#getName()
	 * @see #getCommand()
	 * @generated
	 */
	EAttribute getCommand_Name();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.openactivities.client.command.Command#getResult
	 * <em>Result</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Result</em>'.
	 * @see com.ibm.openactivities.client.command.Command#getResult()
	 * @see #getCommand()
	 * @generated
	 */
	EAttribute getCommand_Result();

	/**
	 * Returns the meta object for the reference list '{@link com.ibm.openactivities.client.command.Command#getArgs
	 * <em>Args</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the reference list '<em>Args</em>'.
	 * @see com.ibm.openactivities.client.command.Command#getArgs()
	 * @see #getCommand()
	 * @generated
	 */
	EReference getCommand_Args();

	/**
	 * Returns the meta object for class '{@link com.ibm.openactivities.client.command.CommandSet <em>Command Set</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for class '<em>Command Set</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet
	 * @generated
	 */
	EClass getCommandSet();

	/**
	 * Returns the meta object for the reference list '{@link
	 * com.ibm.openactivities.client.command.CommandSet#getCommands <em>Commands</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * @return the meta object for the reference list '<em>Commands</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet#getCommands()
	 * @see #getCommandSet()
	 * @generated
	 */
	EReference getCommandSet_Commands();

	/**
	 * Returns the meta object for the map '{@link
	 * com.ibm.openactivities.client.command.CommandSet#getOfflineOnlineMap <em>Offline Online Map</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the map '<em>Offline Online Map</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet#getOfflineOnlineMap()
	 * @see #getCommandSet()
	 * @generated
	 */
	EReference getCommandSet_OfflineOnlineMap();

	/**
	 * Returns the meta object for the map '{@link
	 * com.ibm.openactivities.client.command.CommandSet#getOnlineOfflineMap <em>Online Offline Map</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the map '<em>Online Offline Map</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet#getOnlineOfflineMap()
	 * @see #getCommandSet()
	 * @generated
	 */
	EReference getCommandSet_OnlineOfflineMap();

	/**
	 * Returns the meta object for the attribute '{@link
	 * com.ibm.openactivities.client.command.CommandSet#getLastUpdateTime <em>Last Update Time</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Last Update Time</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet#getLastUpdateTime()
	 * @see #getCommandSet()
	 * @generated
	 */
	EAttribute getCommandSet_LastUpdateTime();

	/**
	 * Returns the meta object for the map '{@link
	 * com.ibm.openactivities.client.command.CommandSet#getLastUpdateTimeMap <em>Last Update Time Map</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the map '<em>Last Update Time Map</em>'.
	 * @see com.ibm.openactivities.client.command.CommandSet#getLastUpdateTimeMap()
	 * @see #getCommandSet()
	 * @generated
	 */
	EReference getCommandSet_LastUpdateTimeMap();

	/**
	 * Returns the meta object for class '{@link com.ibm.openactivities.client.command.Arg <em>Arg</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for class '<em>Arg</em>'.
	 * @see com.ibm.openactivities.client.command.Arg
	 * @generated
	 */
	EClass getArg();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.openactivities.client.command.Arg#getArgData
	 * <em>Arg Data</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Arg Data</em>'.
	 * @see com.ibm.openactivities.client.command.Arg#getArgData()
	 * @see #getArg()
	 * @generated
	 */
	EAttribute getArg_ArgData();

	/**
	 * Returns the meta object for class '{@link java.util.Map.Entry <em>EString To ELong Map Entry</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @return the meta object for class '<em>EString To ELong Map Entry</em>'.
	 * @see java.util.Map.Entry
	 * @model keyDataType="org.eclipse.emf.ecore.EString" valueDataType="org.eclipse.emf.ecore.ELong" keyRequired="true"
	 *        valueRequired="true"
	 * @generated
	 */
	EClass getEStringToELongMapEntry();

	/**
	 * Returns the meta object for the attribute '{@link java.util.Map.Entry <em>Key</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * @return the meta object for the attribute '<em>Key</em>'.
	 * @see java.util.Map.Entry
	 * @see #getEStringToELongMapEntry()
	 * @generated
	 */
	EAttribute getEStringToELongMapEntry_Key();

	/**
	 * Returns the meta object for the attribute '{@link java.util.Map.Entry <em>Value</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Value</em>'.
	 * @see java.util.Map.Entry
	 * @see #getEStringToELongMapEntry()
	 * @generated
	 */
	EAttribute getEStringToELongMapEntry_Value();

	/**
	 * Returns the factory that creates the instances of the model. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	CommandFactory getCommandFactory();

	/**
	 * <!-- begin-user-doc --> Defines literals for the meta objects that represent
	 * <ul>
	 * <li>each class,</li>
	 * <li>each feature of each class,</li>
	 * <li>each enum,</li>
	 * <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {

		/**
		 * The meta object literal for the '{@link com.ibm.openactivities.client.command.impl.CommandImpl <em>Command</em>}'
		 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * @see com.ibm.openactivities.client.command.impl.CommandImpl
		 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getCommand()
		 * @generated
		 */
		EClass COMMAND = eINSTANCE.getCommand();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute COMMAND__NAME = eINSTANCE.getCommand_Name();

		/**
		 * The meta object literal for the '<em><b>Result</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute COMMAND__RESULT = eINSTANCE.getCommand_Result();

		/**
		 * The meta object literal for the '<em><b>Args</b></em>' reference feature list.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference COMMAND__ARGS = eINSTANCE.getCommand_Args();

		/**
		 * The meta object literal for the '{@link
		 * com.ibm.openactivities.client.command.impl.CommandSetImpl <em>Command Set</em>}' class. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * @see com.ibm.openactivities.client.command.impl.CommandSetImpl
		 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getCommandSet()
		 * @generated
		 */
		EClass COMMAND_SET = eINSTANCE.getCommandSet();

		/**
		 * The meta object literal for the '<em><b>Commands</b></em>' reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference COMMAND_SET__COMMANDS = eINSTANCE.getCommandSet_Commands();

		/**
		 * The meta object literal for the '<em><b>Offline Online Map</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference COMMAND_SET__OFFLINE_ONLINE_MAP = eINSTANCE.getCommandSet_OfflineOnlineMap();

		/**
		 * The meta object literal for the '<em><b>Online Offline Map</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference COMMAND_SET__ONLINE_OFFLINE_MAP = eINSTANCE.getCommandSet_OnlineOfflineMap();

		/**
		 * The meta object literal for the '<em><b>Last Update Time</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute COMMAND_SET__LAST_UPDATE_TIME = eINSTANCE.getCommandSet_LastUpdateTime();

		/**
		 * The meta object literal for the '<em><b>Last Update Time Map</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference COMMAND_SET__LAST_UPDATE_TIME_MAP = eINSTANCE.getCommandSet_LastUpdateTimeMap();

		/**
		 * The meta object literal for the '{@link com.ibm.openactivities.client.command.impl.ArgImpl <em>Arg</em>}'
		 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * @see com.ibm.openactivities.client.command.impl.ArgImpl
		 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getArg()
		 * @generated
		 */
		EClass ARG = eINSTANCE.getArg();

		/**
		 * The meta object literal for the '<em><b>Arg Data</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARG__ARG_DATA = eINSTANCE.getArg_ArgData();

		/**
		 * The meta object literal for the '{@link
		 * com.ibm.openactivities.client.command.impl.EStringToELongMapEntryImpl <em>EString To ELong Map Entry</em>}'
		 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * @see com.ibm.openactivities.client.command.impl.EStringToELongMapEntryImpl
		 * @see com.ibm.openactivities.client.command.impl.CommandPackageImpl#getEStringToELongMapEntry()
		 * @generated
		 */
		EClass ESTRING_TO_ELONG_MAP_ENTRY = eINSTANCE.getEStringToELongMapEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ESTRING_TO_ELONG_MAP_ENTRY__KEY = eINSTANCE.getEStringToELongMapEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ESTRING_TO_ELONG_MAP_ENTRY__VALUE = eINSTANCE.getEStringToELongMapEntry_Value();

	}

}
