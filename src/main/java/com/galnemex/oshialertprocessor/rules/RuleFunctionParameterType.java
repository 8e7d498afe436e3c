/*
 * Defines the fixed names of the parameter types a rule function may take, and collects all of
 * them in one unmodifiable set that can be checked by membership. Each data area except the
 * current timestamp comes as a Snapshot name and a History name, giving seventeen names in all.
 */
package com.galnemex.oshialertprocessor.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RuleFunctionParameterType
{
  /**
   * The constructor is private because the class only holds constants and is never instantiated.
   */
  private RuleFunctionParameterType()
  {
  }
  
  // *** Function Parameter Types ***
  public static final String PARAMETER_TYPE_CURRENT_TIMESTAMP                = "CurrentTimestamp";

  /**
   * Every constant declared here is also listed in VALID_FUNCTION_PARAMETER_TYPES_SET, and a new
   * type name only becomes a member of that set if it is added to that list as well.
   */
  public static final String PARAMETER_TYPE_OPERATING_SYSTEM_SNAPSHOT        = "OperatingSystemSnapshot";
  public static final String PARAMETER_TYPE_OPERATING_SYSTEM_HISTORY         = "OperatingSystemHistory";
    
  public static final String PARAMETER_TYPE_CPU_SNAPSHOT                     = "CpuSnapshot";
  /**
   * The set compares the string values, not the constant names, so renaming a value changes which
   * inputs are members.
   */
  public static final String PARAMETER_TYPE_CPU_HISTORY                      = "CpuHistory";

  public static final String PARAMETER_TYPE_MEMORY_SNAPSHOT                  = "MemorySnapshot";
  public static final String PARAMETER_TYPE_MEMORY_HISTORY                   = "MemoryHistory";

  public static final String PARAMETER_TYPE_NETWORK_SNAPSHOT                 = "NetworkSnapshot";
  public static final String PARAMETER_TYPE_NETWORK_HISTORY                  = "NetworkHistory";
  /**
   * The connection names are kept apart from the plain network names, so the set holds
   * NetworkSnapshot and NetworkConnectionsSnapshot as distinct entries.
   */
  public static final String PARAMETER_TYPE_NETWORK_CONNECTIONS_SNAPSHOT     = "NetworkConnectionsSnapshot";
  public static final String PARAMETER_TYPE_NETWORK_CONNECTIONS_HISTORY      = "NetworkConnectionsHistory";
    
  public static final String PARAMETER_TYPE_DISKS_SNAPSHOT                   = "DisksSnapshot";
  public static final String PARAMETER_TYPE_DISKS_HISTORY                    = "DisksHistory";
    
  public static final String PARAMETER_TYPE_FILE_SYSTEMS_SNAPSHOT            = "FileSystemsSnapshot";
  public static final String PARAMETER_TYPE_FILE_SYSTEMS_HISTORY             = "FileSystemsHistory";
    
  public static final String PARAMETER_TYPE_OS_PROCESSES_SNAPSHOT            = "OsProcessesSnapshot";
  public static final String PARAMETER_TYPE_OS_PROCESSES_HISTORY             = "OsProcessesHistory";
  
  // *** valid function parameter types set ***
  public static final Set<String> VALID_FUNCTION_PARAMETER_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { 
    PARAMETER_TYPE_CURRENT_TIMESTAMP,
    PARAMETER_TYPE_OPERATING_SYSTEM_SNAPSHOT,
    PARAMETER_TYPE_OPERATING_SYSTEM_HISTORY,
    PARAMETER_TYPE_CPU_SNAPSHOT,
    PARAMETER_TYPE_CPU_HISTORY,
    PARAMETER_TYPE_MEMORY_SNAPSHOT,
    PARAMETER_TYPE_MEMORY_HISTORY,
    PARAMETER_TYPE_NETWORK_SNAPSHOT,
    PARAMETER_TYPE_NETWORK_HISTORY,
    PARAMETER_TYPE_NETWORK_CONNECTIONS_SNAPSHOT,
    PARAMETER_TYPE_NETWORK_CONNECTIONS_HISTORY,
    PARAMETER_TYPE_DISKS_SNAPSHOT,
    PARAMETER_TYPE_DISKS_HISTORY,
    PARAMETER_TYPE_FILE_SYSTEMS_SNAPSHOT,
    PARAMETER_TYPE_FILE_SYSTEMS_HISTORY,
    PARAMETER_TYPE_OS_PROCESSES_SNAPSHOT,
    PARAMETER_TYPE_OS_PROCESSES_HISTORY 
  } )));
}
