/*
 * Receives notice of a command starting by name, finishing with its response, or being cancelled.
 */
package org.quavilia.taxi42.mobile.driver.commands;

public interface CommandListener {

	public void commandStarted(String commandName);

	public void commandFinished(Response response);

	public void commandCancelled();

}
