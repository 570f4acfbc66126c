package com.telvetor.vantage.util.anttask;

import org.apache.tools.ant.Task;

/**
 * Builds an Ant task from its tag name, configured for this build.
 */
public interface AntTaskFactory
{
    /**
     * Creates an Ant task given its tag name.
     * 
     * @param theName
     *            Tag name of the task.
     * @return Task object.
     */
    public Task createTask(final String theName);
}
