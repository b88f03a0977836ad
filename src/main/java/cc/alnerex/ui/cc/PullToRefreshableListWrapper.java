/*
 * A vertical LinearLayout that adds a pull-down header above a ListView and runs a refresh when
 * the header is pulled far enough. The constructor inflates the header as child 0. The first
 * onLayout records the hidden margin and takes child 1 as the list, whose touches onTouch then
 * handles. Dragging down moves the header's top margin and switches between the pull and release
 * states. On release, RefreshTask slides the header to margin 0 and calls
 * RefreshListener.onRefresh off the UI thread. finishRefreshing then runs CollapseTask, which
 * slides the header away and restores the list's long-click listener.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.alnerex.R;

public class PullToRefreshableListWrapper extends LinearLayout implements View.OnTouchListener {
    /** 下拉状态 */
    public static final int STATUS_PULL_TO_REFRESH = 0;
    /** 释放立即刷新状态 */
    public static final int STATUS_RELEASE_TO_REFRESH = 1;
    /** 正在刷新状态 */
    public static final int STATUS_REFRESHING = 2;
    /** 刷新完成或未刷新状态 */
    public static final int STATUS_REFRESH_FINISHED = 3;

    /** 下拉头部回滚的速度 */
    public static final int SCROLL_SPEED = -20;

    /** 当前状态 */
    private int state = STATUS_REFRESH_FINISHED;
    /** 上一次状态 */
    private int lastState = state;

    /** 下拉头的View */
    private View headerView;
    /** 需要去下拉刷新的ListView */
    private ListView listView;

    /** 刷新时显示的进度条 */
    private ProgressBar progressBar;
    /** 指示下拉和释放的箭头 */
    private ImageView arrowImage;
    /** 指示下拉和释放的描述 */
    private TextView descriptionText;

    /** 下拉头部的布局参数 */
    private MarginLayoutParams headerLayoutParams;
    /** 下拉头的隐藏值 */
    private int hiddenMargin;
    /** 标记是否已加载过一次布局 */
    private boolean initialized;
    /** 是否允许下拉 */
    private boolean ableToPull;
    /** 暂存的item长按事件 */
    private AdapterView.OnItemLongClickListener savedLongClickListener;
    /** 按下时的Y坐标 */
    private float touchStartY;
    /** 下拉刷新的回调接口 */
    private RefreshListener refreshListener;

    /**
     * The minimum downward travel in pixels, taken from ViewConfiguration, before a drag moves the
     * header.
     */
    int touchSlop;

    /**
     * 下拉刷新的回调接口
     *
     */
    public interface RefreshListener {
        void onRefresh();
    } // RefreshListener

    public PullToRefreshableListWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshableListWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * Blocks the calling thread. It is only called from the tasks' background loops, where it
     * paces the animation at about 10 ms per step. An interrupt ends the wait early.
     */
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        // 这里使用LayoutInflate来加载XML不需要设置parent view
        headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        progressBar = (ProgressBar) headerView.findViewById(R.id.progress_bar);
        arrowImage = (ImageView) headerView.findViewById(R.id.arrow);
        descriptionText = (TextView) headerView.findViewById(R.id.description);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setOrientation(VERTICAL);
        // Index 0 puts the header above every child declared in XML, which is why onLayout expects
        // the list at index 1.
        addView(headerView, 0);
    }

    /** 根据当前的状态刷新界面显示 */
    private void updateState() {
        // Acts only when state differs from lastState, which onTouch records after each call, so
        // repeated calls in the same state do not restart the arrow animation.
        if (lastState != state) {
            if (state == STATUS_PULL_TO_REFRESH) {
                descriptionText.setText(getResources().getString(R.string.label_pull_to_load));
            } else if (state == STATUS_RELEASE_TO_REFRESH) {
                descriptionText.setText(getResources().getString(R.string.label_release_to_refresh));
            } else if (state == STATUS_REFRESHING) {
                descriptionText.setText(getResources().getString(R.string.label_refreshing));
            }
            if (state == STATUS_REFRESHING) { // 正在刷新
                progressBar.setVisibility(View.VISIBLE);
                // 清除动画
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
            } else if (state == STATUS_PULL_TO_REFRESH || state == STATUS_RELEASE_TO_REFRESH) { // 释放刷新 or 下拉刷新
                progressBar.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                rotateArrow();
            }
        }
    }

    /** 根据当前状态来旋转箭头 */
    private void rotateArrow() {
        // The arrow pivots on its centre, and fillAfter keeps the 100 ms turn at its end angle.
        // Pull leaves the arrow at 360 degrees and release leaves it flipped at 180.
        float middleX = arrowImage.getWidth() / 2f;
        float middleY = arrowImage.getHeight() / 2f;
        float fromDegrees = 0f;
        float toDegrees = 0f;
        if (state == STATUS_PULL_TO_REFRESH) { // 下拉刷新状态
            fromDegrees = 180f;
            toDegrees = 360f;
        } else if (state == STATUS_RELEASE_TO_REFRESH) { // 释放刷新状态
            fromDegrees = 0f;
            toDegrees = 180f;
        }
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, middleX, middleY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        arrowImage.startAnimation(animation);
    }

    /** 判断是否允许下拉 */
    private void setIsAbleToPull(MotionEvent event) {
        // The list can be pulled only when its first row is the top item and sits flush with the
        // top. An empty list, which has no child, also counts as pullable.
        View firstChildView = listView.getChildAt(0);
        if (firstChildView != null) {
            if (listView.getFirstVisiblePosition() == 0 && firstChildView.getTop() == 0) {
                if (!ableToPull) {
                    // The start point is taken only when pulling first becomes possible, so a drag
                    // that scrolls the list up to its top measures its offset from that point.
                    touchStartY = event.getRawY();
                }
            } else {
                // 如果下拉头完全隐藏,那么就不需要让listview再次刷新一遍了
                if (headerLayoutParams.topMargin != hiddenMargin) {
                    // Once the list scrolls away from the top, any visible header is snapped back
                    // to hidden.
                    headerLayoutParams.topMargin = hiddenMargin;
                    headerView.setLayoutParams(headerLayoutParams);
                }
                ableToPull = false;
                return;
            }
        }
        ableToPull = true;
    }

    /**
     * 关闭刷新动画
     */
    public void finishRefreshing() {
        // Before the first layout there are no layout params to animate, so the call is only
        // logged and dropped.
        if (!initialized) {
            System.out.println("finishRefreshing " + state + " " + headerLayoutParams);
            return;
        }
        new CollapseTask().execute(new Void[0]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && !initialized) {
            // hiddenMargin is minus the header height, for example -120 for a 120 px header, which
            // pushes the header fully above the view.
            hiddenMargin = -headerView.getHeight();
            headerLayoutParams = (MarginLayoutParams) headerView.getLayoutParams();
            headerLayoutParams.topMargin = hiddenMargin;
            // 需要刷新的ListView是作为第二个子节点(下标为1)，所以应该紧跟着header view
            listView = (ListView) getChildAt(1);
            listView.setOnTouchListener(this);
            initialized = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        setIsAbleToPull(event);
        if (ableToPull) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    touchStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE :
                    // Raw screen coordinates keep the offset valid while the header shifts the
                    // list.
                    int offset = (int) (event.getRawY() - touchStartY);
                    if (offset <= 0 && headerLayoutParams.topMargin <= hiddenMargin) {// 如果往上滑动，且下拉头隐藏就直接返回
                        return false;
                    }
                    // Movements smaller than the slop stay with the list as ordinary taps or
                    // scrolls.
                    if (offset < touchSlop) {
                        return false;
                    }
                    // During a refresh the header is not moved. Otherwise the state follows the
                    // margin from the previous move, and then half the finger travel sets the new
                    // margin. With hiddenMargin -120, a 300 px drag gives a margin of 30, and the
                    // next move switches to release-to-refresh.
                    if (state != STATUS_REFRESHING) {
                        if (headerLayoutParams.topMargin > 0) {
                            state = STATUS_RELEASE_TO_REFRESH;
                        } else {
                            state = STATUS_PULL_TO_REFRESH;
                        }
                        // 设置headerView的 topMargin 的值
                        headerLayoutParams.topMargin = (offset / 2) + hiddenMargin;
                        headerView.setLayoutParams(headerLayoutParams);
                    }
                    break;
                // ACTION_UP and every other action, such as cancel, end the gesture. The release
                // state starts a refresh, and the pull state slides the header back.
                case MotionEvent.ACTION_UP :
                default :
                    if (state == STATUS_RELEASE_TO_REFRESH) {
                        // 手指放开后，开启这个线程去刷新
                        new RefreshTask().execute(new Void[0]);
                    } else if (state == STATUS_PULL_TO_REFRESH) {
                        // 手指放开后，开启这个线程把下拉头隐藏起来
                        new CollapseTask().execute(new Void[0]);
                    }
                    break;
            } // switch

            // 根据当前状态做事情
            if (state == STATUS_PULL_TO_REFRESH || state == STATUS_RELEASE_TO_REFRESH) {
                // 更新headerView的状态，并对它进行重绘
                updateState();
                // While the header is dragged, the list drops its pressed and focus states, and
                // its item long-click listener is set aside until CollapseTask restores it.
                listView.setPressed(false);
                listView.setFocusable(false);
                listView.setFocusableInTouchMode(false);
                lastState = state;

                // Prevent Long Click
                if (savedLongClickListener == null) {
                    savedLongClickListener = listView.getOnItemLongClickListener();
                    listView.setOnItemLongClickListener(null);
                }

                // 让事件一直交给onTouch()来处理
                return true;
            }
        } // if
        // Returning false lets the ListView scroll normally.
        return false;
    } // onTouch()

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     *
     * 把下拉头滚回顶部并开始刷新
     */
    class RefreshTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] args) {
            // This runs on a worker thread. The loop steps the margin 20 px toward 0 every 10 ms,
            // and the UI changes are made in onProgressUpdate.
            return refreshInBackground((Void[]) args);
        }

        protected Void refreshInBackground(Void... unused) {
            // Starting from margin 50, the loop publishes 30 and 10, then stops when the next step
            // of -10 is clamped to 0. The final 0 is published after state becomes refreshing, so
            // the header shows the spinner at rest.
            int topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin + SCROLL_SPEED;
                if (topMargin <= 0) {
                    topMargin = 0;
                    break;
                }
                publishProgress(topMargin);
                pause(10);
            }
            state = STATUS_REFRESHING;
            publishProgress(0);
            if (refreshListener != null) {
                // onRefresh is called on this worker thread. The header stays in the refreshing
                // state until finishRefreshing is called.
                refreshListener.onRefresh();
            }
            return null;
        } // refreshInBackground()

        @Override
        protected void onProgressUpdate(Object[] args) {
            onRefreshProgress((Integer) args[0]);
        }

        protected void onRefreshProgress(Integer margin) {
            // updateState switches the header to the refreshing look as soon as state differs from
            // lastState.
            updateState();
            headerLayoutParams.topMargin = margin;
            headerView.setLayoutParams(headerLayoutParams);
        }

    } // RefreshTask

    /**
     *
     * 把下拉头滚回隐藏位置
     */
    class CollapseTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] args) {
            return collapseInBackground((Void[]) args);
        }

        protected Integer collapseInBackground(Void... unused) {
            // Steps the margin down by 20 px every 10 ms until it reaches hiddenMargin. The final
            // clamped value is applied in onPostExecute rather than published.
            int topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin + SCROLL_SPEED;
                if (topMargin <= hiddenMargin) {
                    topMargin = hiddenMargin;
                    break;
                }
                publishProgress(new Integer[]{topMargin});
                pause(10);
            }
            return topMargin;
        } // collapseInBackground()

        @Override
        protected void onProgressUpdate(Object[] args) {
            onCollapseProgress((Integer[]) args);
        }

        protected void onCollapseProgress(Integer... margins) {
            headerLayoutParams.topMargin = margins[0];
            headerView.setLayoutParams(headerLayoutParams);
        }

        @Override
        protected void onPostExecute(Object arg0) {
            onCollapsed((Integer) arg0);
        }

        protected void onCollapsed(Integer margin) {
            headerLayoutParams.topMargin = margin;
            headerView.setLayoutParams(headerLayoutParams);
            // Returns to the idle state, so the next drag starts in pull-to-refresh.
            state = STATUS_REFRESH_FINISHED;
            // Resume Long Click
            if (savedLongClickListener != null) {
                listView.setOnItemLongClickListener(savedLongClickListener);
                savedLongClickListener = null;
            }
        }
    } // CollapseTask
}
