package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's job parameters, which no registry serves: it carries the
 * job's tag.
 */
public interface JobParameters {
    String getTag();
}
