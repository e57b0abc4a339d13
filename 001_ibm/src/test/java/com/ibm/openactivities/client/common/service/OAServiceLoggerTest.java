/*
 * Wraps a service in OAServiceLogger and checks that each call, once Tran's monitor is running on
 * a temporary log file, adds one line to that log, in call order. The wrapped service is a dynamic
 * proxy of OAService that answers "a1" for methods returning String and null for the rest.
 */
package com.ibm.openactivities.client.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.perftran.Tran;
import com.ibm.openactivities.data.Activity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** With performance data collected, the service calls land in the performance log. */
public class OAServiceLoggerTest {

	/**
	 * Runs even when an assertion fails, so the monitor never stays on for later tests.
	 */
	@After
	public void stopMonitor() {
		Tran.stopMonitor();
	}

	@Test
	public void timesEachServiceCallIntoThePerformanceLog() throws Exception {
		OAService server = (OAService) Proxy.newProxyInstance(OAService.class.getClassLoader(),
				new Class<?>[] { OAService.class },
				(proxy, method, args) -> method.getReturnType() == String.class ? "a1" : null);
		// Calls go through the logger, which hands them on to the proxy.
		OAService logged = new OAServiceLogger(server);
		File log = File.createTempFile("perftran", ".log");
		log.deleteOnExit();
		Tran.startMonitor(log);

		assertEquals("a1", logged.createActivity(new Activity()));
		logged.getActivity("a1");
		Tran.stopMonitor();

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// Each line holds 0, a number, N: with the call's name, R:Done and D: with digits; the
		// first line is for createActivity, the second for getActivity.
		assertTrue(lines.get(0), lines.get(0).matches("0 \\d+ N:CreateActivity R:Done D:\\d+"));
		assertTrue(lines.get(1), lines.get(1).matches("0 \\d+ N:GetActivity R:Done D:\\d+"));
	}
}
