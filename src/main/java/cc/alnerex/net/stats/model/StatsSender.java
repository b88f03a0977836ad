/*
 * Uploads stats items in the background: enqueue adds items to a shared queue from any thread, and
 * a worker thread started by the constructor drains the whole queue at once and posts it as one
 * JSON batch to the given URL, waking on the queue's monitor.
 */
package cc.alnerex.net.stats.model;

import android.util.Log;

import cc.alnerex.net.ApiClient;
import cc.alnerex.util.JsonUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 后台上传数据类
 * 
 */
public class StatsSender {

	private static final Logger LOG = LoggerFactory.getLogger(StatsSender.class);

    private String url;

    private SenderLoop worker;

    private boolean stopped = false;

    private final LinkedList<StatsItem> queue = new LinkedList<>();

    public StatsSender(String url) {
        this.url = url;
        worker = new SenderLoop();
        new Thread(worker).start();
    }

    /** 发送收集的统计数据，上传失败只记录日志 */
    private void upload(StatsItem[] log) {
        StatsBatch batch = new StatsBatch(log);
        String jsonData = JsonUtils.getGson().toJson(batch);
        try {
            HashMap<String, String> nvps = new HashMap<String, String>();
            // The whole batch goes out as one form field named data.
            nvps.put("data", jsonData);

            ApiClient.HttpResult result = ApiClient.sendSyncRequest(
					url, nvps);
            // A failed batch is only logged; its items are already off the queue and are not sent
            // again.
            if (result.code != 200) {
            	LOG.warn("stats not delivered "
						+ result.code + " " + result.content);
            }

        } catch (Exception e) {
        	LOG.warn("error sending stats " + Log.getStackTraceString(e));
		}
    }
    
    public void enqueue(StatsItem item) {
    	if (item == null) {
    		return;
    	}
    	
    	synchronized (queue) {
			queue.add(item);
			queue.notifyAll();
		}
    }

    private class SenderLoop implements Runnable {
        @Override public void run() {
            LOG.info("stats sender start");
            while(!stopped) {
                //队列为空时最多等待1秒，有新数据时被唤醒
                StatsItem[] items;
				synchronized (queue) {
					if (queue.isEmpty()) {
						try {
							// The timed wait lets the loop recheck stopped at least once a second;
							// an interrupt is ignored and just starts another round.
							queue.wait(1000);
						} catch (InterruptedException ex) {
						}

						continue;
					}
					
					// Copying and clearing under the lock, then uploading outside it, keeps
					// enqueue from waiting on the network.
					items = new StatsItem[queue.size()];
					items = queue.toArray(items);
					queue.clear();
				}
				
					upload(items);
                
            }
            LOG.info("sender stop");
        }
    }
}
