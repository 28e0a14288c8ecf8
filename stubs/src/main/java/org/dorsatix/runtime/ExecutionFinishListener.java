// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime;

/** Called once when a scraper's execution ends; failure is null after a successful run. */
public interface ExecutionFinishListener {

    void onExecutionFinish(Scraper scraper, Throwable failure);
}
