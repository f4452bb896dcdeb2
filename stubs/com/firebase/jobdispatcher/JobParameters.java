// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served).
package com.firebase.jobdispatcher;

public interface JobParameters {
}
