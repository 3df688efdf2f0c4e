/*
 * Shows a scene's background image with draggable bulb markers over it, and turns each marker's
 * position into a color sampled from that image, which is sent to the bulbs as the marker moves.
 * onCreateView reads the scene argument and computes drag bounds from the host's pick bounds and
 * the measured bulb size. It then picks the background: an image from the uri argument decoded on
 * an AsyncTask, a built-in color image, a bitmap from the scene's image file name, or a Glide
 * download, the last two through a bitmap cache. Each successful path ends in onBitmapReady, which
 * waits for a pre-draw to invert the image view's matrix and then places bulbs, wires up dragging
 * and selects the first one. Positions are stored as fractions of the screen size and turned into
 * layout margins and back through bulbBounds and bulbRange. The host activity must implement
 * ColorPickHost, and the fragment stays on the event bus from onActivityCreated until onDetach.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.R;
import com.evlaria.home.SceneActivity;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Scene;
import com.evlaria.home.ui.widgets.BulbView;
import com.evlaria.home.ui.widgets.DragFrameLayout;
import com.squareup.otto.Subscribe;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageColorPickFragment extends Fragment {

    private BitmapCache bitmapCache;

    private DragFrameLayout sceneContainer;

    private ImageView colorPickerImage;

    private ImageView colorPickerTopImage;

    private List<BulbView> bulbViews = new ArrayList<>();

    private List<Bulb> bulbs;

    /**
     * Sent with every status. It starts at 50 and is replaced by the scene's brightness when the
     * host is a SceneActivity, or by setBrightness.
     */
    private byte brightness = (byte) 50;

    private View rootView;

    /**
     * Filled from the platform status_bar_height dimension in computeBulbBounds; stays 0 if that
     * resource is not found.
     */
    private int statusBarHeight = 0;

    private Uri imageUri;

    private SceneHelper boltController;

    private Scene scene;

    /**
     * Screen width, and height minus the status bar, used as the target size for Glide downloads.
     */
    private int sourceWidth;

    private int sourceHeight;

    private FrameLayout.LayoutParams dragParams;

    /**
     * Width of the selected bulb, measured in clampBulbsInside and used to derive the right margin
     * while dragging.
     */
    private int selectedBulbWidth;

    private BulbView draggingBulb;

    /**
     * Inverse of the image view's matrix, mapping view points to bitmap pixels; it is the identity
     * until the first pre-draw after a bitmap is ready.
     */
    private Matrix imageToViewMatrix = new Matrix();

    /**
     * Non-null only while a uri load is running; it blocks a second load and is cancelled in
     * onDetach.
     */
    BitmapLoadTask loadTask = null;

    /**
     * Bitmap that colors are sampled from; updateBulbColor does nothing while it is null.
     */
    Bitmap sourceBitmap;

    /**
     * Decodes the picked image on a worker thread and hands the result to the fragment on the main
     * thread.
     */
    class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {

        private BitmapLoadTask() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        protected Bitmap loadBitmap(Uri... params) {
            Uri imageUri = params[0];
            return ImageUtils.decodeSampledBitmap(getActivity(), imageUri);
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The image is set before onBitmapReady so the pre-draw it waits for sees a matrix
            // laid out for this bitmap.
            colorPickerImage.setImageBitmap(bitmap);
            ImageColorPickFragment.this.onBitmapReady(bitmap);
            // Clearing the field lets a later loadBackground start a new load; onCancelled does
            // the same after a cancel.
            loadTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadTask = null;
        }
    }


    /**
     * Copy of the host's left, top, right and bottom pick bounds; being non-null also marks
     * loadColorRange as done.
     */
    private int[] bulbRange;

    /**
     * Allowed range of a bulb's margins: minimum left, minimum top, maximum left and maximum top,
     * derived in computeBulbBounds.
     */
    private int[] bulbBounds = new int[4];

    /**
     * Array as returned by the host; createBulbView subtracts its top value when it turns
     * positions into margins.
     */
    private int[] activityRange;

    /**
     * Half sizes from measureBulbSize; all stay 0 when there are no bulbs.
     */
    private int bulbHalfWidth, bulbPaddedHalfHeight, bulbHalfHeight;

    /**
     * Set by setMaxBottom; when it is non-zero, dragging a bulb below it disables the host's
     * controls.
     */
    private int bottomLimit;

    /**
     * The fragment casts getActivity() to this interface without checking, so every host must
     * implement it.
     */
    public interface ColorPickHost {
        int[] getColorPickBounds();

        void setControlsEnabled(boolean enabled);
    }

    public ImageColorPickFragment() {
    }

    /**
     * The uri may be null; for a scene with a blank local id, that selects the built-in color
     * image.
     */
    public static ImageColorPickFragment newInstance(Uri uri, Scene scene) {
        ImageColorPickFragment fragment = new ImageColorPickFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("palette_imageUri", uri);
        bundle.putSerializable("com.evlaria.home.scene", scene);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_theme, container, false);

        sceneContainer = (DragFrameLayout) rootView.findViewById(R.id.scene_container);
        colorPickerImage = (ImageView) rootView.findViewById(R.id.theme_color_picker_iv);
        colorPickerTopImage = (ImageView) rootView.findViewById(R.id.theme_color_picker_top_iv);

        scene = (Scene) getArguments().getSerializable("com.evlaria.home.scene");

        bitmapCache = BitmapCache.getInstance();
        sourceWidth = ScreenMetrics.screenWidth;
        // This height leaves out the status bar, while stored bulb positions are fractions of the
        // full ScreenMetrics height.
        sourceHeight = ScreenMetrics.screenHeight - AndroidUtils.getStatusBarHeight(getActivity());
        bulbs = scene.getAvailableBulbs();
        // Bounds are computed before the background is chosen because every background path leads
        // to bulb placement, which reads bulbBounds and activityRange.
        loadColorRange();
        loadBackground(scene);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the helper that updateBulbColor sends statuses through and starts its handler
        // thread.
        boltController = SceneHelper.getInstance();
        boltController.startHandlerThread();
        // Pairs with the unregister in onDetach.
        AppBus.INSTANCE.register(this);
    }

    @Subscribe
    public void handleSettingStatus(DeviceStatusUpdate event) {
        // Only results whose status has action type 2 are handled; all others are ignored.
        if (event.getStatus() != null && event.getStatus().getActionType() == 2) {
            if (event.isSuccess()) {
                BoltDeviceState2 state = event.getRequest();
                // A success with brightness 0 is reposted with code 3, and any other brightness
                // with code 2, both tagged with the device serial number.
                if (state.getBrightness() == 0) {
                    AppBus.INSTANCE.post(new NamedBoltStatus(state.getSerialNumber(), 3, event.getStatus()));
                } else {
                    AppBus.INSTANCE.post(new NamedBoltStatus(state.getSerialNumber(), 2, event.getStatus()));
                }
            } else {
                // Failures are only logged.
                Log.d("ImageColorPickFragment", getString(R.string.error_change_bulb_color_failed));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // Passing true lets the worker be interrupted; onCancelled then clears loadTask.
            loadTask.cancel(true);
        }
        AppBus.INSTANCE.unregister(this);
    }

    public void loadColorRange() {
        // The body runs only once, because bulbRange stays set, so later calls keep the first
        // bounds.
        if (bulbRange == null) {
            activityRange = ((ColorPickHost) getActivity()).getColorPickBounds();
            measureBulbSize();
            // Copied element by element, so bulbRange does not share the host's array, although
            // activityRange still does.
            bulbRange = new int[]{activityRange[0], activityRange[1], activityRange[2], activityRange[3]};
            Log.d("ImageColorPickFragment", String.format("the range is %d,%d,%d,%d",
                    bulbRange[0], bulbRange[1], bulbRange[2], bulbRange[3]));
            // Needs the half sizes from measureBulbSize, so the order of these calls matters.
            computeBulbBounds();
            // Only a SceneActivity host takes the scene's brightness; other hosts keep 50.
            if (getActivity() instanceof SceneActivity) {
                brightness = (byte) scene.getBrightness();
            }

        }
    }

    private void measureBulbSize() {
        // With no bulbs the half sizes stay 0, so bulbBounds come from the range and the status
        // bar alone.
        if (!CollectionUtils.isEmpty(bulbs)) {
            // A throwaway view built from the first bulb, with its name hidden and measured
            // unconstrained, gives the size each placed bulb is assumed to have.
            BulbView bulbView = new BulbView(getActivity());
            bulbView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bulbView.setData(bulbs.get(0));
            bulbView.setNameVisible(View.GONE);
            bulbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int bulbWidth = bulbView.getMeasuredWidth();
            int bulbHeight = bulbView.getMeasuredHeight();
            float scaleFactor = 0.2F;
            // padded half sizes used to clamp the dragged bulbs
            bulbHalfWidth = (int) (bulbWidth * (1 + scaleFactor)) / 2;
            // Example: a 100 by 120 bulb gives bulbHalfWidth 60, bulbPaddedHalfHeight 72 and
            // bulbHalfHeight 60.
            bulbPaddedHalfHeight = (int) (bulbHeight * (1 + scaleFactor)) / 2;
            bulbHalfHeight = bulbHeight / 2;
        }
    }

    /**
     * Builds one position per bulb view, in list order, each with its screen fraction and sampled
     * color; sourceBitmap must already be loaded.
     */
    public List<Position> getBulbPositions() {
        List<Position> positions = new ArrayList<Position>();
        for (BulbView bv : bulbViews) {
            Position p = createPosition(sourceBitmap, ((Bulb) bv.getTag()).getSerialNumber(), bv);
            positions.add(p);
        }
        return positions;
    }

    /**
     * Turns a bulb's margins back into screen fractions and samples the bitmap at the bulb's
     * indicator point.
     */
    private Position createPosition(Bitmap bmp, String serialNumber, BulbView bv) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bv.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        Position p = new Position();
        p.setScene(scene);
        p.setBulbSerialNumber(serialNumber);
        // Margins are turned back into screen pixels and then into fractions of the full screen.
        // For example, leftMargin 304 and bulbBounds[0] of -20 give x = 324,
        // which is 324 / 1080 = 0.3.
        int x = left - bulbBounds[0];
        // Undoes createBulbView, which subtracted activityRange[1] from the top margin;
        // bulbRange[1] holds the same value. For example, a fraction of 0.25 on a 2000 high screen
        // became topMargin 500 + bulbBounds[1] - bulbRange[1], and y comes back as 500.
        int y = top - bulbBounds[1] + bulbRange[1];

        p.setRelativePos(new float[]{(float) x / ScreenMetrics.screenWidth, (float) y / ScreenMetrics.screenHeight});
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();
        // The sample point is the indicator location the view reports for these margins, not the
        // margin corner itself.
        int[] icon_loc = bv.getIndicatorLocation(left, top);
        float[] mat_loc = new float[]{icon_loc[0], icon_loc[1]};
        // map the indicator location from view into bitmap coordinates
        imageToViewMatrix.mapPoints(mat_loc);
        // The cast truncates toward zero, so a value such as -0.5 becomes 0 and passes the bounds
        // check.
        int pl = (int) mat_loc[0];
        int pt = (int) mat_loc[1];
        // A point outside the bitmap, such as the empty area beside a FIT_CENTER image, gives
        // black.
        if (pl <= imageWidth - 1 && pt <= imageHeight - 1 && pl >= 0 && pt >= 0) {
            int c = bmp.getPixel(pl, pt);
            p.setRgb(new int[]{Color.red(c), Color.green(c), Color.blue(c)});
        } else {
            p.setRgb(new int[]{0, 0, 0});
        }
        return p;
    }

    /**
     * A scene with a blank local id uses the uri argument or the built-in image. Other scenes use
     * the built-in image for types 1 and 2, or else the scene's image file name or image url. If
     * both of those are blank, onBitmapReady is not called and no bulbs are placed.
     */
    private void loadBackground(final Scene scene) {
        if (StringUtils.isBlank(scene.getLocalId())) {

            imageUri = getArguments().getParcelable("palette_imageUri");
            if (imageUri != null) {
                // The top overlay is shown only over the built-in color image.
                colorPickerTopImage.setVisibility(View.INVISIBLE);
                colorPickerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A load that is already running is not started again.
                if (loadTask == null) {
                    loadTask = new BitmapLoadTask();
                    // Loads run on the shared AsyncTask thread pool.
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
                }
            } else {
                colorPickerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                colorPickerImage.setImageResource(R.drawable.img_colors_bg);
                colorPickerTopImage.setVisibility(View.VISIBLE);
                // The built-in resource is cast to a BitmapDrawable, and its bitmap becomes the
                // sample source.
                onBitmapReady(((BitmapDrawable) colorPickerImage.getDrawable()).getBitmap());
            }

        } else {
            if (scene.getType() == 1 || scene.getType() == 2) {
                colorPickerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                colorPickerImage.setImageResource(R.drawable.img_colors_bg);
                colorPickerTopImage.setVisibility(View.VISIBLE);
                onBitmapReady(((BitmapDrawable) colorPickerImage.getDrawable()).getBitmap());
            } else {
                colorPickerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                colorPickerTopImage.setVisibility(View.INVISIBLE);
                if (StringUtils.isNotBlank(scene.getImageFileName())) {
                    // The cache key is the scene name, so scenes with the same name share a
                    // bitmap.
                    Bitmap sceneBitmap = bitmapCache.getBitmap(scene.getName());
                    if (sceneBitmap != null) {
                        colorPickerImage.setImageBitmap(sceneBitmap);
                        onBitmapReady(sceneBitmap);
                    } else {
                        sceneBitmap = ImageUtils.loadFavoriteBitmap(scene.getImageFileName());
                        // The loaded bitmap is cached so the next opening of this scene skips the
                        // load.
                        bitmapCache.putBitmap(scene.getName(), sceneBitmap);
                        colorPickerImage.setImageBitmap(sceneBitmap);
                        onBitmapReady(sceneBitmap);
                    }
                } else if (StringUtils.isNotBlank(scene.getImageUrl())) {
                    Bitmap sceneBitmap = bitmapCache.getBitmap(scene.getName());
                    if (sceneBitmap != null) {
                        colorPickerImage.setImageBitmap(sceneBitmap);
                        onBitmapReady(sceneBitmap);
                    } else {
                        // Glide loads the url at screen size in the background and calls back on
                        // the main thread; a cancelable progress dialog covers the load.
                        Glide.with(this).fromString().asBitmap().load(scene.getImageUrl()).into(new SimpleTarget<Bitmap>(sourceWidth, sourceHeight) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                Alerts.dismissProgress(getActivity());
                                applyBitmap(bitmap, animation);
                            }

                            @Override
                            public void onStart() {
                                Alerts.showProgressResourceCancelable(getActivity(), R.string.loading, true);
                            }

                            public void applyBitmap(Bitmap sceneBitmap, GlideAnimation<? super Bitmap> animation) {
                                colorPickerImage.setImageBitmap(sceneBitmap);
                                bitmapCache.putBitmap(scene.getName(), sceneBitmap);
                                onBitmapReady(sceneBitmap);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                Alerts.dismissProgress(getActivity());
                                // On failure only a toast is shown, and no bulbs are placed.
                                Alerts.showToastWithDuration(getActivity(), R.string.image_load_failed_alert, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Stores the sample bitmap and puts off placement until the next pre-draw, when the image view
     * has laid out and its matrix fits the new bitmap.
     */
    private void onBitmapReady(final Bitmap sceneBitmap) {
        sourceBitmap = sceneBitmap;
        colorPickerImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes this a one-shot listener; otherwise bulbs would be
                // added again on every frame.
                colorPickerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                // The image matrix maps bitmap to view, so its inverse maps a bulb's view point to
                // bitmap pixels. For example, a scale of 2 with no offset maps view x 400 to pixel
                // 200.
                colorPickerImage.getImageMatrix().invert(imageToViewMatrix);
                layoutBulbs();
                // Returning false cancels this frame's draw, so the next frame draws with the
                // bulbs in place.
                return false;
            }
        });

    }

    private void layoutBulbs() {
        // Type 2 scenes get numbered copies of the first bulb; every other type gets one view per
        // available bulb.
        if (scene.getType() == 2) {
            placeBulbsForPreset(scene, sceneContainer);
        } else {
            placeBulbsForScene(scene, sceneContainer);
        }
        enableDrag(sceneContainer, bulbViews);
        selectFirstBulb();
    }

    private void placeBulbsForScene(Scene scene, DragFrameLayout sceneContainer) {
        if (!CollectionUtils.isEmpty(bulbs)) {
            placeBulbsFromPositions(scene, sceneContainer);
        }
    }

    private void placeBulbsForPreset(Scene scene, DragFrameLayout sceneContainer) {
        if (!CollectionUtils.isEmpty(bulbs)) {
            placePresetBulbs(scene, sceneContainer);
        }
    }

    /**
     * Resamples and sends every view's color. For type 2 scenes, each view sends to all bulbs.
     */
    private void updateBulbColors() {
        if (CollectionUtils.isNotEmpty(bulbViews)) {
            for (BulbView bv : bulbViews) {
                updateBulbColor(bv);
            }
        }
    }

    /**
     * Selects the first view and clamps positions now, but leaves the first color update to its
     * next pre-draw, when margins and sizes are settled.
     */
    private void selectFirstBulb() {
        if (CollectionUtils.isNotEmpty(bulbViews)) {
            final BulbView bv0 = bulbViews.get(0);
            bv0.setSelected(true);

            bv0.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    bv0.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateBulbColors();
                    return false;
                }
            });
            // Runs after the selection, so selectedBulbWidth records the first bulb's width.
            clampBulbsInside();
        }
    }

    // keep bulbs that overflow the right screen edge inside
    private void clampBulbsInside() {
        // Only the right margin changes. Example: on a 1080 wide screen, left 1000 and width 120
        // leave 80 pixels, so the right margin becomes -40.
        for (BulbView bv : bulbViews) {
            boolean changed = false;
            // Measured unconstrained because the views may not be laid out yet.
            bv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bv.getLayoutParams();
            int bvWidth = bv.getMeasuredWidth();
            if (bv.isSelected()) {
                selectedBulbWidth = bvWidth;
            }
            if (ScreenMetrics.screenWidth - params.leftMargin < bvWidth) {
                params.rightMargin = ScreenMetrics.screenWidth - bvWidth - params.leftMargin;
                changed = true;
            }
            if (changed) {
                bv.setLayoutParams(params);
            }
        }
    }

    private void placeBulbsFromPositions(Scene scene, DragFrameLayout sceneContainer) {
        List<Position> positions = null;
        // Stored positions are read only for saved scenes (id not 0), from the database copy
        // rather than from the scene passed in.
        if (scene.getId() != 0) {
            positions = SceneManager.getInstance(DatabaseManager.getInstance()).getSceneById(scene.getId()).getStanderPositions();
        }
        bulbViews.clear();
        if (CollectionUtils.isEmpty(positions)) {
            for (Bulb bulb : bulbs) {
                // Without stored positions, each bulb takes the next preset slot.
                BulbView bulbView = createBulbView(bulb, null);
                bulbView.setNameVisible(View.GONE);
                sceneContainer.addView(bulbView);
                bulbViews.add(bulbView);
            }
        } else {
            for (Bulb bulb : bulbs) {
                boolean scened = false;
                for (Position position : positions) {
                    // Matched by serial number; the first matching position wins.
                    if (position.getBulbSerialNumber().equals(bulb.getSerialNumber())) {
                        BulbView bulbView = createBulbView(bulb, position.getRelativePos());
                        bulbView.setNameVisible(View.GONE);
                        sceneContainer.addView(bulbView);
                        bulbViews.add(bulbView);
                        scened = true;
                        break;
                    }
                }
                // bulbs without a stored position take the first one
                if (!scened) {
                    int prevIndex = 0;
                    if (prevIndex > positions.size()) {
                    }
                    BulbView bulbView = createBulbView(bulb, positions.get(prevIndex).getRelativePos());
                    bulbView.setNameVisible(View.GONE);
                    sceneContainer.addView(bulbView);
                    bulbViews.add(bulbView);
                }
            }
        }
    }

    /**
     * Every preset view shows the first bulb's data and differs only by its number. Three are made
     * when there are no stored positions, and otherwise one per stored position.
     */
    private void placePresetBulbs(Scene scene, DragFrameLayout sceneContainer) {
        List<Position> positions = null;
        if (scene.getId() != 0) {
            positions = SceneManager.getInstance(DatabaseManager.getInstance()).getSceneById(scene.getId()).getStanderPositions();
        }
        Bulb bulb = bulbs.get(0);
        bulbViews.clear();
        if (CollectionUtils.isEmpty(positions)) {

            for (int i = 0; i < 3; i++) {
                BulbView bulbView = createBulbView(bulb, null);
                bulbView.setNameVisible(View.GONE);
                bulbView.setNumberText(i + 1);
                sceneContainer.addView(bulbView);
                bulbViews.add(bulbView);
            }
        } else {

            for (int i = 0, count = positions.size(); i < count; i++) {
                BulbView bulbView = createBulbView(bulb, positions.get(i).getRelativePos());
                bulbView.setNameVisible(View.GONE);
                bulbView.setNumberText(i + 1);
                sceneContainer.addView(bulbView);
                bulbViews.add(bulbView);
            }
        }
    }

    /**
     * Converts screen fractions into margins. Example: y 0.2 on a 1920 high screen, with
     * bulbBounds[1] 100 and activityRange[1] 200, gives topMargin 384 + 100 - 200 = 284.
     */
    private BulbView createBulbView(Bulb bulb, float[] pos) {
        BulbView bulbView = new BulbView(getActivity());
        bulbView.setTag(bulb);
        bulbView.setData(bulb);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (pos == null) {
            // A null position takes the next preset slot, so consecutive calls spread new bulbs
            // apart.
            pos = nextPresetPosition();
        }
        params.leftMargin = (int) (pos[0] * ScreenMetrics.screenWidth + bulbBounds[0]);
        params.topMargin = (int) (pos[1] * ScreenMetrics.screenHeight + bulbBounds[1] - activityRange[1]);
        bulbView.setLayoutParams(params);
        return bulbView;
    }

    /**
     * Cursor into presetPositions. It persists between placements, so a rebuild continues from
     * where the last one stopped.
     */
    private int presetIndex;
    private int presetCount = 6;
    /**
     * Percent of screen width and height, laid out as two columns and three rows.
     */
    private int[][] presetPositions = new int[][]{
            new int[]{30, 20}, new int[]{70, 20}, new int[]{30, 40}, new int[]{70, 40}, new int[]{30, 60}, new int[]{70, 60}};

    private float[] nextPresetPosition() {
        // Example: {70, 40} becomes {0.7, 0.4}; after the sixth slot the cursor wraps back to the
        // first.
        float[] position = new float[]{(float) presetPositions[presetIndex][0] / 100, (float) presetPositions[presetIndex][1] / 100};
        presetIndex += 1;
        if (presetIndex >= presetCount) {
            presetIndex = 0;
        }
        return position;
    }

    /**
     * Registers each view with the container as draggable and installs one listener for all of
     * them; setBulbCount calls this again, which replaces the listener.
     */
    private void enableDrag(DragFrameLayout sceneContainer, List<BulbView> bulbViews) {
        if (!CollectionUtils.isEmpty(bulbViews)) {
            for (BulbView bulbView : bulbViews) {
                bulbView.setIsSelfConsumeTouchEvent(false);
                sceneContainer.addDragView(bulbView);
            }
            sceneContainer.setDragFrameController(new DragFrameLayout.DragListener() {
                @Override
                public void onDragStateChanged(View view, boolean isMoving) {
                    if (isMoving) {
                        // A bulb that starts moving becomes the only selected one.
                        draggingBulb = (BulbView) view;
                        if (!draggingBulb.isSelected()) {
                            draggingBulb.setSelected(true);
                            for (BulbView tv : ImageColorPickFragment.this.bulbViews) {
                                if (!tv.equals(draggingBulb)) {
                                    if (tv.isSelected()) {
                                        tv.setSelected(false);
                                    }
                                }
                            }
                        }
                    }

                }

                @Override
                public void onPositionChanged(View dragView, int left, int top, int dx, int dy) {
                    BulbView bv = (BulbView) dragView;
                    dragParams = (FrameLayout.LayoutParams) bv.getLayoutParams();
                    dragParams.leftMargin = left;
                    dragParams.topMargin = top;
                    // The right margin comes from bulbRange[2] and the stored selectedBulbWidth,
                    // not from this view's own width.
                    dragParams.rightMargin = bulbRange[2] - left - selectedBulbWidth;
                    bv.setLayoutParams(dragParams);
                    // Each movement step resamples the color and sends an update.
                    updateBulbColor(bv);
                    // 0 means no limit. When a limit is set, crossing it disables the host's
                    // controls, and moving back above it enables them again.
                    if (bottomLimit != 0) {
                        if (bv.getHeight() + top > bottomLimit) {
                            ((ColorPickHost) getActivity()).setControlsEnabled(false);
                        } else {
                            ((ColorPickHost) getActivity()).setControlsEnabled(true);
                        }
                    }
                }

                @Override
                public int clampHorizontal(View dragView, int left, int dLeft) {
                    // Keeps the left margin between bulbBounds[0] and bulbBounds[2]; clampVertical
                    // does the same with indices 1 and 3.
                    if (left < bulbBounds[0]) {
                        left = bulbBounds[0];
                    } else if (left > bulbBounds[2]) {
                        left = bulbBounds[2];
                    }
                    return left;
                }

                @Override
                public int clampVertical(View dragView, int top, int dTop) {
                    if (top < bulbBounds[1]) {
                        top = bulbBounds[1];
                    } else if (top > bulbBounds[3]) {
                        top = bulbBounds[3];
                    }
                    return top;
                }
            });
        }
    }

    /**
     * Example: range left 0 and bulbHalfWidth 60 give bulbBounds[0] -60; range top 300, status bar
     * 60 and bulbPaddedHalfHeight 72 give bulbBounds[1] 168.
     */
    private void computeBulbBounds() {
        bulbBounds[0] = bulbRange[0] - bulbHalfWidth;

        // Looked up by name in the platform resources; when it is not found the id is 0 and
        // statusBarHeight keeps its value.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        bulbBounds[1] = bulbRange[1] - statusBarHeight - bulbPaddedHalfHeight;
        bulbBounds[2] = bulbRange[2] - bulbHalfWidth - 1;
        // The bottom bound uses the unpadded half height, unlike the top bound.
        bulbBounds[3] = bulbRange[3] - statusBarHeight - bulbHalfHeight;
        Log.d("ImageColorPickFragment", String.format("the bulb range is %d,%d,%d,%d",
                bulbBounds[0], bulbBounds[1], bulbBounds[2], bulbBounds[3]));
    }

    /**
     * Samples the bulb's color, shows it on the view's indicator and sends it to the bulbs.
     */
    private void updateBulbColor(BulbView bulbView) {
        if (sourceBitmap != null) {
            Bulb bulb = (Bulb) bulbView.getTag();
            Position p = createPosition(sourceBitmap, bulb.getSerialNumber(), bulbView);
            short r = (short) p.getRgb()[0];
            short g = (short) p.getRgb()[1];
            short b = (short) p.getRgb()[2];
            bulbView.setIndicatorColor(Color.rgb(r, g, b));
            if (scene.getType() == 2) {
                for (Bulb bulbId : bulbs) {
                    RGB rgb = new RGB(r, g, b);
                    // Type 2 scenes send the same color to every available bulb, whichever view
                    // moved.
                    BoltStatus status = new BoltStatus(bulbId.getSerialNumber(), brightness, BoltColorMode.RGB, (short) 0, rgb);
                    if (status != null) {
                        boltController.sendStatusUpdate(bulbId.getSerialNumber(), status);
                    }
                }
            } else {
                BoltStatus status = null;
                // near the top edge, type 1 scenes take a color temperature from the x position
                if (p.getRelativePos() != null && p.getRelativePos()[1] < 0.14) {
                    if (scene.getType() == 1) {
                        // Example: x 0.5 gives 1700 + 8300 * 0.5 = 5850; x from 0 to 1 spans 1700
                        // to 10000.
                        int temperature = (int) (1700 + 8300 * p.getRelativePos()[0]);
                        status = new BoltStatus(bulb.getSerialNumber(), brightness, BoltColorMode.TEMPERATURE, (short) temperature, null);
                    } else {
                        RGB rgb = new RGB(r, g, b);
                        status = new BoltStatus(bulb.getSerialNumber(), brightness, BoltColorMode.RGB, (short) 0, rgb);
                    }
                } else if (p.getRgb() != null) {
                    RGB rgb = new RGB(r, g, b);
                    status = new BoltStatus(bulb.getSerialNumber(), brightness, BoltColorMode.RGB, (short) 0, rgb);
                }
                if (status != null) {
                    boltController.sendStatusUpdate(bulb.getSerialNumber(), status);
                }
            }
        }
    }

    /**
     * Applies a new brightness through the communicator to each connected bulb, using the same top
     * band and temperature rule as updateBulbColor. Bulbs that are not connected are skipped, and
     * later color updates use the new value. sourceBitmap must be loaded, since createPosition
     * reads its size.
     */
    public void setBrightness(byte value) {
        this.brightness = value;
        if (bulbViews != null) {
            if (bulbViews.size() != 0) {
                BoltCommunicator communicator = BoltCommunicator.ensureInstance();
                for (BulbView bulbView : bulbViews) {
                    BoltDevice device = null;
                    Bulb bulb = (Bulb) bulbView.getTag();
                    device = communicator.getConnectedDevice(bulb.getSerialNumber());
                    if (device != null) {
                        Position p = createPosition(sourceBitmap, bulb.getSerialNumber(), bulbView);
                        if (p.getRelativePos() != null && p.getRelativePos()[1] < 0.14) {
                            if (scene.getType() == 1) {
                                int temperature = (int) (1700 + 8300 * p.getRelativePos()[0]);
                                communicator.setColorTemperature(device, (short) temperature, value, 2);
                            } else {
                                short r = (short) p.getRgb()[0];
                                short gv = (short) p.getRgb()[1];
                                short bv = (short) p.getRgb()[2];
                                communicator.setRgbColor(device, new RGB(r, gv, bv), value, 2);
                            }
                        } else if (p.getRgb() != null) {
                            short r = (short) p.getRgb()[0];
                            short gv = (short) p.getRgb()[1];
                            short bv = (short) p.getRgb()[2];
                            communicator.setRgbColor(device, new RGB(r, gv, bv), value, 2);
                        }
                    }
                }
            }
        }
    }

    public String getImagePath() {
        // Only type 0 scenes return the displayed image as base64; every other type returns null.
        if (scene.getType() == 0) {
            String base64 = ImageUtils.bitmapToBase64(ImageUtils.drawableToBitmap(colorPickerImage.getDrawable()));
            return base64;
        }
        return null;
    }

    public String getSavedImageName() {
        if (scene.getType() == 0) {
            String imagePath = "";
            try {
                // A random UUID name keeps each save from overwriting an earlier one.
                imagePath = ImageUtils.saveFavoriteBitmap(ImageUtils.drawableToBitmap(colorPickerImage.getDrawable()), "/scene/", UUID.randomUUID().toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Returns only the part after the last slash. If saving throws, the empty path gives
            // an empty string.
            return imagePath.substring(imagePath.lastIndexOf("/") + 1);
        }
        return null;
    }


    /**
     * Replaces the views with count numbered copies of the first bulb at preset slots. It does
     * nothing when there are no bulbs or before the view exists.
     */
    public void setBulbCount(int count) {
        if (CollectionUtils.isEmpty(bulbs) || sceneContainer == null) {
            return;
        }
        for (BulbView view : bulbViews) {
            sceneContainer.removeView(view);
        }
        bulbViews.clear();
        Bulb bulb = bulbs.get(0);
        for (int i = 0; i < count; i++) {
            BulbView bulbView = createBulbView(bulb, null);
            bulbView.setNameVisible(View.GONE);
            bulbView.setNumberText(i + 1);
            bulbView.setNum(i+1);
            sceneContainer.addView(bulbView);
            bulbViews.add(bulbView);
        }
        // Registers the new views and selects the first, which also sends their colors on the next
        // pre-draw.
        enableDrag(sceneContainer, bulbViews);
        selectFirstBulb();
    }

    public void setMaxBottom(int maxBottom) {
        // A value of 0 turns off the bottom check in the drag listener.
        this.bottomLimit = maxBottom;
    }
}
