// Stand-in for the Firebase JobDispatcher job description: just its tag.
package com.firebase.jobdispatcher;

/**
 * Only getTag here. The real interface also has getService, getExtras and others.
 */
public interface JobParameters {

    String getTag();
}
