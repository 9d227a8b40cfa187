/*
 * Shows a PDF slide as pre-rendered page images, one page at a time, and cycles through the pages
 * on a timer. On resume, loadSlideState takes the page and remaining time from the slide data.
 * Each seek timer fires onAdvanceTimeout, which moves to the next page and schedules the next
 * timer, so pages loop until pause or stop clears the timers. startMillis and
 * pausedRemainingMillis together hold the running or paused page clock that getSavedPosition
 * reports.
 */
package app.slide;

import app.health.IdResources;
import app.health.LayoutResources;
import app.health.StringResources;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.util.view.ImageViewRecyclable;
import com.melrizo.player.view.slide.data.PdfSlideData;
import com.melrizo.player.vo.ScaleImageType;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PdfSlideFragment extends FileSlideFragment<PdfSlideData> {

	/**
	 * Wall-clock time at which the current page started showing; 0 means the page clock is not
	 * running.
	 */
	private long startMillis;
	/**
	 * Time left on the current page when paused; a value above 0 is what getSavedPosition and
	 * moveByStep treat as the paused state.
	 */
	private long pausedRemainingMillis;
	/**
	 * Starts at -1 so the first loadSlideState always sees a different page and draws it.
	 */
	private int pageIndex = -1;
	private ImageViewRecyclable imageView;
	private Disposable advanceTimer;
	private Disposable seekTimer;

	public static PdfSlideFragment newInstance(PdfSlideData slide, int index, int total) {
		PdfSlideFragment fragment = new PdfSlideFragment();
		fragment.setArguments(PdfSlideFragment.createArguments(slide, index, total));
		return fragment;
	}

	/**
	 * Unknown or null names fall back to FIT_CENTER; comparing from the constant's side keeps a
	 * null argument from throwing.
	 */
	private ImageView.ScaleType toScaleType(String scaleImageType) {
		if (ScaleImageType.Fit.getName().equals(scaleImageType)) {
			return ImageView.ScaleType.FIT_CENTER;
		}
		if (ScaleImageType.Stretch.getName().equals(scaleImageType)) {
			return ImageView.ScaleType.FIT_XY;
		}
		if (ScaleImageType.Zoom.getName().equals(scaleImageType)) {
			return ImageView.ScaleType.CENTER_CROP;
		}
		if (ScaleImageType.None.getName().equals(scaleImageType)) {
			return ImageView.ScaleType.CENTER_INSIDE;
		}
		return ImageView.ScaleType.FIT_CENTER;
	}

	@Override
	protected int getLayoutId() {
		return LayoutResources.pdfSlide;
	}

	@Override
	protected void onViewBound(View rootView) {
		if (rootView != null) {
			this.imageView = rootView.findViewById(IdResources.pageImage);
			this.imageView.setScaleType(toScaleType(this.slideData.scaleType));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Long getSavedPosition() {
		// Elapsed time on the page comes from one of three states: paused (page duration minus
		// time left), stopped (0) or running (now minus start). Example: an 8000 ms page paused
		// with 3000 ms left gives 5000, and the page's offset is then added.
		long elapsed;
		if (this.pausedRemainingMillis > 0) { //paused
			long duration = this.slideData.pageDurationMillis(this.pageIndex);
			elapsed = duration - this.pausedRemainingMillis;
		} else if (this.startMillis <= 0) {
			elapsed = 0;
		} else {
			elapsed = System.currentTimeMillis() - this.startMillis;
		}
		// Clamped so a remaining time larger than the page duration cannot yield a negative
		// position.
		if (elapsed < 0) {
			elapsed = 0;
		}
		return elapsed + this.slideData.pageOffsetMillis(this.pageIndex);
	}

	@Override
	public boolean moveByStep(boolean backward, boolean refreshPage) {
		if (this.imageView == null) {
			return false;
		}
		// Backward pauses: for an 8000 ms page started 2000 ms ago, 6000 ms is kept as remaining
		// and the clock stops. Forward restarts the clock and fires the seek timer after the saved
		// remaining time. With none saved, the delay is 0, so the page advances at once.
		if (backward) {
			if (this.startMillis > 0) {
				this.pausedRemainingMillis = this.slideData.pageDurationMillis(this.pageIndex) - (System.currentTimeMillis() - this.startMillis);
				this.startMillis = 0;
			}
			this.cancelSeekTimer();
		} else {
			this.startMillis = System.currentTimeMillis();
			long millis = this.pausedRemainingMillis > 0 ? this.pausedRemainingMillis : 0;
			this.scheduleSeek(millis);
			this.pausedRemainingMillis = 0;
		}
		return true;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The resume position is restored before loadSlideState reads the slide position, and the
		// reset timer set in onStart is dropped before timing restarts.
		this.restoreResumePosition();
		this.cancelAdvanceTimer();
		if (this.imageView != null) {
			loadSlideState();
		}
		showLowStorageToast();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing both clocks and timers makes the next resume take its timing from
		// loadSlideState instead of leftover state.
		this.resetState();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The reset timer fires 3000 ms before the parent position, clamped to 0, so a parent
		// position of 10000 gives 7000 ms. onResume cancels it, so it only fires if the fragment
		// stays started without resuming for that long.
		long preload = getParentPosition() - 3000;
		this.scheduleAdvance(preload < 0 ? 0 : preload);
	}

	@Override
	public void onStop() {
		super.onStop();
		this.resetState();
	}

	private void cancelAdvanceTimer() {
		if (this.advanceTimer != null) {
			this.advanceTimer.dispose();
			this.advanceTimer = null;
		}
	}

	private void cancelSeekTimer() {
		if (this.seekTimer != null) {
			this.seekTimer.dispose();
			this.seekTimer = null;
		}
	}

	private void onAdvanceTimeout(Long ignored) {
		// A timeout that lands after pause or after the view is gone is dropped.
		if (!this.isResumed() || this.imageView == null) {
			return;
		}
		this.advancePage();
		// The clock restarts before the next timer is set, so getSavedPosition measures from the
		// new page.
		this.startMillis = System.currentTimeMillis();
		this.showCurrentPage();
		// Chains the next timeout, using the new page's own duration.
		this.scheduleSeek(this.slideData.pageDurationMillis(this.pageIndex));
	}

	private void resetPage(Long ignored) {
		// Jumps back to the slide's start page and redraws, but only while both views exist.
		if (this.container != null && this.imageView != null) {
			this.pageIndex = this.slideData.startPosition().index;
			this.showCurrentPage();
		}
	}

	private void scheduleAdvance(long millis) {
		// Disposing the earlier timer keeps at most one reset pending.
		if (this.advanceTimer != null) {
			this.advanceTimer.dispose();
		}
		this.advanceTimer =
				Single.timer(millis, TimeUnit.MILLISECONDS)
						.observeOn(schedulers.main())
						.subscribe(this::resetPage);
	}

	private void scheduleSeek(long millis) {
		this.cancelSeekTimer();
		this.seekTimer =
				Single.timer(millis, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(this::onAdvanceTimeout);
	}

	private void loadSlideState() {
		PdfSlideData.PageTiming pageTiming = this.slideData.currentPosition();
		int pageIndex = pageTiming.index;
		long millis = pageTiming.millis;
		// Redraws only when the page changes, so the same image is not reloaded.
		if (pageIndex != this.pageIndex) {
			this.pageIndex = pageIndex;
			this.showCurrentPage();
		}
		// If the slide cannot display yet, the remaining time is parked as paused, so a forward
		// moveByStep resumes it.
		if (canDisplay()) {
			this.startMillis = System.currentTimeMillis();
			this.pausedRemainingMillis = 0;
			this.scheduleSeek(millis);
		} else {
			this.startMillis = 0;
			this.pausedRemainingMillis = millis;
		}
		if (this.slideData.filePath != null) {
			DiskCacheEvictor.touchFile(this.slideData.filePath);
		}
	}

	private void advancePage() {
		// Wraps from the last page to 0: with 3 pages the order is 0, 1, 2, 0, and -1 goes to 0.
		this.pageIndex = (this.pageIndex == this.slideData.pageCount - 1) ? 0 : this.pageIndex + 1;
	}

	private void showCurrentPage() {
		File image = this.slideData.pageFile(this.pageIndex);
		// With no page file nothing changes on screen.
		if (image != null) {
			if (image.exists()) {
				this.hideLoading();
				this.loadImage(image);
			} else {
				// A missing file shows a downloading message with no suggestion for remote slides,
				// and a load failure with a network suggestion otherwise.
				boolean remoteUrl = this.slideData.isRemote();
				this.showError(
						this.slideData.title(),
						this.getString(remoteUrl ? StringResources.downloading : StringResources.failedToLoad),
						remoteUrl ? null : getString(StringResources.checkNetwork)
				);
			}
		}
	}

	private void resetState() {
		this.startMillis = 0;
		this.pausedRemainingMillis = 0;
		this.cancelAdvanceTimer();
		this.cancelSeekTimer();
	}

	void loadImage(File file) {
		// Skips the load once the fragment is detached or its views are gone.
		if (!isAdded() || container == null || imageView == null) {
			return;
		}
		// No fade animation, and Glide keeps no disk-cache copy of the image it decodes.
		RequestOptions options = new RequestOptions()
				.dontAnimate()
				.diskCacheStrategy(DiskCacheStrategy.NONE);
		GlideWith.withFragment(this)
				.asBitmap()
				.load(file)
				.apply(options)
				.into(imageView);
		DiskCacheEvictor.touchFile(file);
	}

	public void hideLoading() {
		View container = this.container;
		if (container != null) {
			container.findViewById(IdResources.messageContainer).setVisibility(View.GONE);
		}
	}

	public void showError(String title, String error, String suggestion) {
		View container = this.container;
		if (container != null) {
			View messageContainer = container.findViewById(IdResources.messageContainer);
			TextView textView = container.findViewById(IdResources.messageText);
			// Title, error and suggestion "A", "B", "C" give "A\n\nB\nC"; a null title or
			// suggestion is left out with its separator.
			String message = "";
			if (title != null) {
				message += title + "\n\n";
			}
			message += error;
			if (suggestion != null) {
				message += "\n" + suggestion;
			}
			textView.setText(message);
			messageContainer.setVisibility(View.VISIBLE);
		}
	}
}
