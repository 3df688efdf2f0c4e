/*
 * RecyclerView adapter that shows one card per scene, followed by a single add row. Binding picks
 * a background source for each scene: animated colours for custom scenes of type 1 or 2, a local
 * file or built-in resource decoded by ThumbnailLoadTask, or a remote image fetched with Glide.
 * Decoded bitmaps go into the shared BitmapCache keyed by scene name. The image view's tag, also
 * the scene name, lets late results be dropped when a recycled holder now shows another scene.
 * Drag reordering runs from a long click through DragListener to onItemMove, which swaps entries
 * and reports the list to ScenesListener. A reorder tutorial label shows on the first default
 * scene until its stored flag is cleared.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlaria.home.R;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Scene;
import com.evlaria.home.ui.widgets.CustomSceneView;
import com.evlaria.home.ui.widgets.FontTextView;
import com.evlaria.home.ui.widgets.ParallaxImageView;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class SceneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchAdapter {
    private Context context;
    private PreloadLinearLayoutManager layoutManager;

    /**
     * The caller's list is kept as given; every edit method and setScenes change it in place, and
     * getScenes returns it.
     */
    private List<Scene> scenes;
    /**
     * Read when holders are created, so setClickListener must be called before the first
     * onCreateViewHolder.
     */
    private SceneClickListener clickListener;
    private ScenesListener<Scene> listener;
    private DragListener dragListener;
    /**
     * True between a holder's onDragStart and onDragEnd; exposed through isReordering.
     */
    private boolean reordering = false;

    private BitmapCache imageCache;

    /**
     * Glide target size for remote images: full screen width by screen height minus the status
     * bar.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Holds the stored flag that decides whether the reorder tutorial label is shown.
     */
    private SceneSettingsStore reorderTutorial;

    public SceneListAdapter(Context context, List<Scene> scenes, DragListener dragListener,
                            PreloadLinearLayoutManager layoutManager) {
        super();
        this.context = context;
        this.scenes = scenes;
        this.dragListener = dragListener;
        this.layoutManager = layoutManager;

        imageCache = BitmapCache.getInstance();
        thumbnailWidth = ScreenMetrics.screenWidth;
        thumbnailHeight = ScreenMetrics.screenHeight - AndroidUtils.getStatusBarHeight(this.context);

        reorderTutorial = new SceneSettingsStore();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 0 inflates a scene card; any other type gets an empty frame as tall as the action
        // bar, used as the add row.
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_multi_scene, parent, false);
            holder = new SceneViewHolder(v, clickListener, dragListener);
        } else {
            FrameLayout v = new FrameLayout(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AndroidUtils.getActionBarHeight(context));
            v.setLayoutParams(params);
            holder = new AddSceneViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row has no data, so only scene cards are bound.
        if (getItemViewType(position) == 0) {
            final Scene scene = scenes.get(position);
            bindSceneViewHolder(scene, holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 scenes, positions 0 to 2 are type 0 and position 3, equal to the size, is type 1.
        return isAddItemPosition(position) ? 1 : 0;
    }

    private boolean isAddItemPosition(int position) {
        return position == scenes.size();
    }

    @Override
    public int getItemCount() {
        // One extra slot for the add row; an empty scene list still yields a count of 1.
        return scenes.size() + 1;
    }

    private void bindSceneViewHolder(final Scene scene, RecyclerView.ViewHolder holder, int position) {
        final SceneViewHolder sceneHolder = (SceneViewHolder) holder;
        // Every asynchronous callback compares against this tag, so a result for a scene this
        // holder no longer shows is ignored.
        sceneHolder.background.setTag(scene.getName());
        if (scene.isCustomScene()) {
            sceneHolder.nameView.setText(scene.getName());
            sceneHolder.nameView.setVisibility(View.VISIBLE);
            sceneHolder.logo.setVisibility(View.GONE);
            sceneHolder.loadingIndicator.setVisibility(View.GONE);
            sceneHolder.reorderTutorialView.setVisibility(View.GONE);
            // Types 1 and 2 show the animated colour view instead of an image.
            if (scene.getType() == 1 || scene.getType() == 2) {
                sceneHolder.background.setVisibility(View.GONE);
                setSceneColors(scene, sceneHolder.movingView);
                sceneHolder.movingView.setVisibility(View.VISIBLE);
            } else if (StringUtils.isNotBlank(scene.getImageFileName())) {
                // Custom scenes with a saved image file go through the cache and
                // ThumbnailLoadTask, like default scenes.
                sceneHolder.movingView.setVisibility(View.GONE);
                loadSceneThumbnail(sceneHolder.background, scene);
            } else if (StringUtils.isNotBlank(scene.getImageUrl())) {
                sceneHolder.movingView.setVisibility(View.GONE);
                // The image stays hidden until a cached or downloaded bitmap is ready.
                sceneHolder.background.setVisibility(View.GONE);
                Bitmap bitmap = imageCache.getBitmap(scene.getName());
                if (bitmap != null) {
                    sceneHolder.background.setImageBitmap(bitmap);
                    sceneHolder.background.setVisibility(View.VISIBLE);
                } else {
                    sceneHolder.itemView.setTag(scene.getName());
                    Glide.with(context)
                            .load(scene.getImageUrl())
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(thumbnailWidth, thumbnailHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                    showBitmap(bitmap, anim);
                                }

                                @Override
                                public void onStart() {
                                    // Shows the shimmering loading label only if the holder still
                                    // belongs to this scene.
                                    if (sceneHolder.background.getTag().equals(scene.getName())) {
                                        sceneHolder.indicatorText.setText(R.string.loading_text);
                                        sceneHolder.indicatorText.setTextColor(context.getResources().getColor(R.color.white));
                                        sceneHolder.loadingIndicator.setVisibility(View.VISIBLE);
                                        sceneHolder.loadingIndicator.startShimmer();
                                    }
                                }

                                public void showBitmap(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                                    if (sceneHolder.background.getTag().equals(scene.getName())) {
                                        sceneHolder.background.setImageBitmap(bitmap);
                                        sceneHolder.background.setVisibility(View.VISIBLE);
                                        sceneHolder.loadingIndicator.setVisibility(View.GONE);
                                        // Caching by scene name lets later binds skip the
                                        // download.
                                        imageCache.putBitmap(scene.getName(), bitmap);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // On failure the indicator stays visible, with its shimmer
                                    // stopped and a red failure message.
                                    if (sceneHolder.background.getTag().equals(scene.getName())) {
                                        sceneHolder.loadingIndicator.stopShimmer();
                                        sceneHolder.indicatorText.setText(R.string.image_load_failed);
                                        sceneHolder.indicatorText.setTextColor(context.getResources().getColor(R.color.red));
                                    }
                                }
                            });
                }
            }
        } else {
            sceneHolder.nameView.setVisibility(View.GONE);
            sceneHolder.movingView.setVisibility(View.GONE);
            sceneHolder.loadingIndicator.setVisibility(View.GONE);
            // set default scenes
            if (position == 0 && reorderTutorial.isFlagEnabled()) {
                // Only the default scene at position 0 shows the label, and only while the stored
                // flag is enabled; other binds hide it explicitly because holders are reused.
                sceneHolder.reorderTutorialView.setVisibility(View.VISIBLE);
            } else {
                sceneHolder.reorderTutorialView.setVisibility(View.GONE);
            }
            loadSceneThumbnail(sceneHolder.background, scene);
            sceneHolder.logo.setImageResource(SceneManager.getTextRes(scene.getName()));
            sceneHolder.logo.setVisibility(View.VISIBLE);
        }
        // Selection styling is applied to every scene card, whichever branch ran above.
        SceneTransitions.animateSelection(sceneHolder.container, sceneHolder.selectedLabel,
                scene.isCurrentSelected(), context);
    }

    private void setSceneColors(Scene scene, CustomSceneView movingView) {
        List<Position> positions = scene.getStanderPositions();
        // Positions with no rgb array are skipped; for example, rgb {255, 0, 0} becomes the opaque
        // colour 0xFFFF0000. If the check fails, setColorList is not called and the view keeps the
        // colours it already had.
        if (CollectionUtils.isNotEmpty(positions)) {
            List<Integer> colorList = new ArrayList<>();
            for (Position position : positions) {
                int[] rgb = position.getRgb();
                if (rgb != null) {
                    colorList.add(Color.rgb(rgb[0], rgb[1], rgb[2]));
                }
            }
            movingView.setColorList(colorList);
        }
    }

    private void loadSceneThumbnail(ImageView target, Scene scene) {
        // A cache hit is shown at once; a miss starts a ThumbnailLoadTask on a newly created
        // cached thread pool.
        Bitmap bitmap = imageCache.getBitmap(scene.getName());
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
            target.setVisibility(View.VISIBLE);
        } else {
            new ThumbnailLoadTask(target, imageCache, scene).executeOnExecutor(Executors.newCachedThreadPool(), (Void[]) null);
        }
    }

    public void setListener(ScenesListener<Scene> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps just the two entries, so dragging A from 0 to 1 over B gives B, A; returning true
        // accepts the move.
        Collections.swap(scenes, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        if (listener != null) listener.onScenesChanged(scenes);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes without calling ScenesListener, unlike removeScene.
        scenes.remove(position);
        notifyItemRemoved(position);
    }

    public View getViewAtPosition(int position) {
        // Null when the position has no laid-out view.
        return layoutManager.findViewByPosition(position);
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(List<Scene> newList) {
        // Clears before copying, so passing the list returned by getScenes would leave it empty.
        scenes.clear();
        scenes.addAll(newList);
        notifyDataSetChanged();
    }

    public void addScene(Scene scene) {
        // Appending at index size places the scene just before the add row.
        insertScene(scenes.size(), scene);
    }

    public void insertScene(int position, Scene scene) {
        scenes.add(position, scene);
        notifyItemInserted(position);
        if (listener != null) listener.onScenesChanged(scenes);
    }

    public void removeScene(int position) {
        scenes.remove(position);
        notifyItemRemoved(position);
        if (listener != null) listener.onScenesChanged(scenes);
    }

    public void replaceScene(int position, Scene scene) {
        scenes.set(position, scene);
        // Refreshes only that card; ScenesListener is not told.
        notifyItemChanged(position);
    }

    public boolean isReordering() {
        return reordering;
    }

    public void setClickListener(SceneClickListener listener) {
        clickListener = listener;
    }

    public interface SceneClickListener {
        void onItemClick(View v, int position);
    }

    public void hideReorderTutorial() {
        // Position 0 may be off screen, in which case only the stored flag is cleared.
        View tutorial = getViewAtPosition(0);
        if (tutorial != null) {
            View view = tutorial.findViewById(R.id.tv_tutorial_reorder);
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
        // Clearing the flag keeps the label hidden on every later bind.
        if (reorderTutorial.isFlagEnabled()) {
            reorderTutorial.setFlagEnabled(false);
        }
    }

    /**
     * Holder for a scene card; the whole card takes clicks and long clicks, and it reports drag
     * start and end through Reorderable.
     */
    public class SceneViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, Reorderable {

        public CardView container;
        public TextView selectedLabel;
        public ParallaxImageView background;
        public ShimmerFrameLayout loadingIndicator;
        public TextView indicatorText;
        public ImageView logo;
        public FontTextView nameView;
        public CustomSceneView movingView;
        public TextView reorderTutorialView;

        private SceneClickListener clickListener;
        private DragListener dragListener;

        public SceneViewHolder(View itemView, SceneClickListener clickListener, DragListener dragListener) {
            super(itemView);

            container = (CardView) itemView.findViewById(R.id.cv_scene_item_container);
            selectedLabel = (TextView) itemView.findViewById(R.id.tv_selected);
            background = (ParallaxImageView) itemView.findViewById(R.id.piv_scene_bg);
            movingView = (CustomSceneView) itemView.findViewById(R.id.csv_custom_moving_view);
            loadingIndicator = (ShimmerFrameLayout) itemView.findViewById(R.id.loading_indicator);
            indicatorText = (TextView) itemView.findViewById(R.id.tv_indicator_text);
            logo = (ImageView) itemView.findViewById(R.id.iv_scene_logo);
            nameView = (FontTextView) itemView.findViewById(R.id.ftv_custom_scene_name);
            reorderTutorialView = (TextView) itemView.findViewById(R.id.tv_tutorial_reorder);

            this.clickListener = clickListener;
            this.dragListener = dragListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Throttled clicks are dropped; the first accepted click while the tutorial shows
            // hides it for good, then the layout position is reported.
            if (!ClickThrottle.isThrottled()) {
                if (reorderTutorialView.getVisibility() == View.VISIBLE) {
                    reorderTutorialView.setVisibility(View.GONE);
                    hideReorderTutorial();
                }
                clickListener.onItemClick(v, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Hands this holder to DragListener to start a drag; returning false leaves the long
            // click unconsumed.
            dragListener.onDragRequested(this);
            return false;
        }

        @Override
        public void onDragStart() {
            // Marks the adapter as reordering and lifts the card to 70% opacity at 110% scale;
            // onDragEnd undoes both.
            reordering = true;
            itemView.setAlpha(0.7f);
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
            hideReorderTutorial();
        }

        @Override
        public void onDragEnd() {
            reordering = false;
            itemView.setAlpha(1.0f);
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
        }
    }

    /**
     * Bare holder for the add row; nothing is bound to it.
     */
    class AddSceneViewHolder extends RecyclerView.ViewHolder {

        public AddSceneViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Loads a scene background off the UI thread and stores it in the cache
    class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView target;
        private BitmapCache cache;
        private Scene scene;

        public ThumbnailLoadTask(ImageView target, BitmapCache cache, Scene scene) {
            this.target = target;
            this.cache = cache;
            this.scene = scene;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, tagging the target with the scene
            // name that onBitmapLoaded checks.
            target.setTag(scene.getName());
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap;

            // Custom scenes with a saved file load it by name; every other scene decodes its
            // built-in background resource, scaled.
            if (scene.isCustomScene() && StringUtils.isNotBlank(scene.getImageFileName())) {
                bitmap = ImageUtils.loadFavoriteBitmap(scene.getImageFileName());
            } else {
                bitmap = ImageUtils.decodeScaledResource(context.getResources(),
                        SceneManager.getBackgroundRes(scene.getName()));
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            // The result is dropped if the view was rebound to another scene or decoding gave
            // null; otherwise it is shown and cached.
            if (target.getTag().equals(scene.getName()) && bitmap != null) {
                target.setImageBitmap(bitmap);
                target.setVisibility(View.VISIBLE);
                cache.putBitmap(scene.getName(), bitmap);
            }
        }
    }
}
