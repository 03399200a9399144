/*
 * Builds a swipeable full-screen image pager. onCreate collects every cached image that has a URL,
 * then finds the tapped file by comparing URL strings, appending it when absent. A horizontal
 * RecyclerView with a PagerSnapHelper shows one image per page, and an idle-scroll listener keeps
 * current and the title in step with the snapped page. The open button opens the current image,
 * and the close button goes through ChatController. The images list is built once and shared by
 * reference with ImagesAdapter.
 */
package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.AvatarImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer of the chat's images, opened on the tapped one; the others are a swipe away.
 * The bar on top names the current image, opens it elsewhere, and closes the viewer.
 */
public final class GalleryFragment extends Fragment {

    /**
     * The bundle key under which newInstance stores the tapped file and onCreate reads it back.
     */
    private static final String ARG_FILE = "im.crisp.client.internal.fragments.GalleryFragment.FILE";

    /**
     * Built once in onCreate and handed to ImagesAdapter by reference, so the pager reads this
     * very list.
     */
    private final List<FileContent> images = new ArrayList<>();
    /**
     * Index of the visible image. It starts at the tapped file and is updated by showTitle; the
     * open button reads it.
     */
    private int current;
    private AppCompatTextView title;

    /**
     * @param file The image to show first.
     */
    @NonNull
    public static GalleryFragment newInstance(@NonNull FileContent file) {
        Bundle arguments = new Bundle();
        // The file travels as a Serializable argument, so it survives fragment recreation, while
        // the image list is rebuilt from the cache each time.
        arguments.putSerializable(ARG_FILE, file);
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileContent file = (FileContent) requireArguments().getSerializable(ARG_FILE);
        DataCache cache = DataCache.peekInstance();
        if (cache != null) {
            // Only images with a URL are kept, since a page cannot load without one.
            for (FileContent image : cache.getNotifiableMessages()) {
                if (image.isImage() && image.getUrl() != null) {
                    this.images.add(image);
                }
            }
        }
        // Trace: with cached images A, B and C and B tapped, current is 1. With D tapped, which is
        // not cached, indexOf gives -1 and D is appended below, giving A, B, C, D with current 3.
        // With no argument, current is 0.
        this.current = file != null ? indexOf(file) : 0;
        if (this.current == -1) {
            // This only runs for a non-null file, because a null file sets current to 0 above.
            this.images.add(file);
            this.current = this.images.size() - 1;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_gallery, container, false);

        View bar = view.findViewById(R.id.crisp_gallery_bar);
        // The original padding is captured once, so repeated inset dispatches do not add up. For
        // example, 8 plus a 24 status bar gives 32 each time, not 56 on the second pass.
        int barPadding = bar.getPaddingTop();
        // The chat draws behind the status bar: keep the bar below it
        ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), barPadding + bars.top, v.getPaddingRight(), v.getPaddingBottom());
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });

        this.title = view.findViewById(R.id.crisp_gallery_title);
        view.findViewById(R.id.crisp_gallery_open).setOnClickListener(v -> {
            // The bounds check covers an empty list, where current 0 has no image.
            if (this.current >= 0 && this.current < this.images.size()) {
                this.images.get(this.current).open(v.getContext());
            }
        });
        view.findViewById(R.id.crisp_gallery_close).setOnClickListener(v -> ChatController.getInstance().dismissGallery());

        RecyclerView pager = view.findViewById(R.id.crisp_gallery_images);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        pager.setAdapter(new ImagesAdapter(this.images));
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // The snap helper settles each fling on exactly one page, which gives the
        // one-image-at-a-time paging.
        snapHelper.attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the idle state is handled, because only then has the snap helper settled on
                // a page; findSnapView can still return null.
                View page = newState == RecyclerView.SCROLL_STATE_IDLE ? snapHelper.findSnapView(layoutManager) : null;
                if (page != null) {
                    showTitle(layoutManager.getPosition(page));
                }
            }
        });
        // The pager jumps straight to the starting image without animating, and its title is set
        // at once because no scroll event follows.
        pager.scrollToPosition(this.current);
        showTitle(this.current);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The title view belongs to the destroyed view, so it is dropped; showTitle then only
        // updates current until a new view exists.
        this.title = null;
    }

    private void showTitle(int position) {
        // current is stored even when the title cannot be shown, so the open button always follows
        // the last snapped page.
        this.current = position;
        if (this.title != null && position >= 0 && position < this.images.size()) {
            this.title.setText(this.images.get(position).getName());
        }
    }

    private int indexOf(@NonNull FileContent file) {
        // String.valueOf turns a null URL into "null". Every listed image has a URL, so a file
        // without one never matches and ends up appended.
        String url = String.valueOf(file.getUrl());
        for (int i = 0; i < this.images.size(); i++) {
            if (url.equals(String.valueOf(this.images.get(i).getUrl()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One page per image, each filling the screen.
     */
    private static final class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<FileContent> images;

        ImagesAdapter(@NonNull List<FileContent> images) {
            this.images = images;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AvatarImageView image = new AvatarImageView(parent.getContext());
            // With adjustViewBounds off and FIT_CENTER, the whole image is scaled to fit the page
            // with its aspect ratio kept.
            image.setAdjustViewBounds(false);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The cell fills the page in both directions, so each image takes the full screen.
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((AvatarImageView) holder.itemView).setImageURL(this.images.get(position).getUrl());
        }

        @Override
        public int getItemCount() {
            return this.images.size();
        }
    }
}
