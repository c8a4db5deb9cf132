/*
 * Runs synchronization as queued JobIntentService work. enqueueWork submits an intent under
 * JOB_ID, and onHandleWork passes each intent to a SynchronizeService that is created from the
 * application context on first use and reused for later work.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class SynchronizeJobService extends JobIntentService {

  /**
   * All enqueued work shares this job id, so every request runs through the same queue.
   */
  public static final int JOB_ID = 1;
  private SynchronizeService synchronizeService;

  public static void enqueueWork(Context context, Intent intent) {
    enqueueWork(context, SynchronizeJobService.class, JOB_ID, intent);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    if (this.synchronizeService == null) {
      this.synchronizeService = new SynchronizeService(this.getApplicationContext());
    }
    this.synchronizeService.synchronize(intent);
  }
}
