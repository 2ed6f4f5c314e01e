package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's job parameters, which no registry serves. The app reads
 * none of them.
 */
public interface JobParameters {
}
