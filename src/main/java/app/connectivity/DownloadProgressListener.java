/*
 * Feeds download events into the view model. onStart stores the start time; onProgress publishes
 * the elapsed time, speed and bytes; onError publishes the message, which performDownloadCheck
 * then keeps.
 */
package app.connectivity;

import app.download.DownloadListener;

class DownloadProgressListener implements DownloadListener { final ConnectivityViewModel viewModel; DownloadProgressListener(ConnectivityViewModel vm) { this.viewModel = vm; } @Override public void onProgress(float speed, long totalSize, long transferred) { long elapsed = System.currentTimeMillis() - viewModel.getStartTime(); TransferResult result = new TransferResult(elapsed, speed, transferred); viewModel.downloadResult.set(result); } @Override public void onStart() { viewModel.setStartTime(System.currentTimeMillis()); } @Override public void onError(String msg) { viewModel.downloadResult.set(new TransferResult(msg)); } }
