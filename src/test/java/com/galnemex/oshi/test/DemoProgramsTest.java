/*
 * Runs the main method of each demo program with no arguments, captures what it prints to standard
 * output, and looks in that text for a marker of the program's subject.
 */
package com.galnemex.oshi.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class DemoProgramsTest
{
    /**
     * Swaps System.out for an auto-flushing in-memory stream and restores it in finally, so a
     * program that throws still leaves standard output as it was; the captured text is read only
     * after the restore.
     */
    private static String run(Consumer<String[]> main)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try
        {
            main.accept(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        return output.toString();
    }

    @Test
    void eachDemoProgramPrintsItsSubjectsData()
    {
        assertTrue(run(InternalCpuTest::main).contains("\"oshiSubject\":\"CPU\""));
        assertTrue(run(InternalMemoryTest::main).contains("\"oshiSubject\":\"MEMORY\""));
        assertTrue(run(InternalDiskTest::main).contains("\"diskStoreName\""));
        assertTrue(run(InternalFileSystemTest::main).contains("\"mountPoint\":\"/\""));
        assertTrue(run(InternalNetworkInfoTest::main).contains("hostName = "));
        assertTrue(run(InternalNetworkConnectionsListTest::main).contains("tcp4 | "));
        assertTrue(run(InternalOperatingSystemTest::main).contains("\"oshiSubject\":\"OPERATING_SYSTEM\""));
        assertTrue(run(InternalProcessListTest::main).contains("SLEEPING = "));
        assertTrue(run(InternalTest::main).contains("--- OS ---"));
    }
}
