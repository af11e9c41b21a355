/*
 * Shows a searchable list of attendees loaded through DataAccess, with an avatar, a country flag,
 * a name and a company on each row. Data arrives in onDataReady or onDataError, which post
 * runnables through handler to fill the adapter and append the row count to the action bar title.
 * Typing in the search field restarts a two-second countdown thread. When the countdown completes,
 * searchText filters the full list on a background thread into filteredAttendees and posts the
 * result. While the list scrolls, a floating label shows the first letter of the top row's last
 * name and hides two seconds after the last scroll event.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.events.TextWatcherAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.AttendeesModel;
import com.zalralor.models.DataRow;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class Attendees extends AbstractFragmentListActivity
{
    public static final String TAG = Attendees.class.getName();

    private MediaPlayerLayout mediaPlayer;
    private RelativeLayout progress;
    private LinearLayout bookmarkHolder;
    private EditText searchEdt;
    private ImageView searchBtn;
    private TextView mDialogText;

    private AttendeesListAdapter listAdapter;

    // List of attendees
    private List<DataRow> attendees;
    /**
     * Filled by searchText's background thread and cleared on each text change; shown by
     * filteredAttendeesReady.
     */
    private List<DataRow> filteredAttendees = new ArrayList<DataRow>();
    /**
     * Lower-cased, trimmed search text that a row's joined first name, last name and company must
     * contain.
     */
    private String searchString;
    /**
     * Current countdown thread; each new keystroke interrupts it and starts another.
     */
    private Thread counterThread;
    /**
     * True while the letter label is visible; because it starts true, the first scroll only
     * updates the text and schedules the hide.
     */
    private boolean mShowing;
    /**
     * Seconds counted by the countdown thread; countDown resets it to zero on each keystroke.
     */
    private int counter;
    /**
     * Letter from the previous scroll event, so the label is only re-shown when the letter
     * changes.
     */
    private char mPrevLetter = Character.MIN_VALUE;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendees);

        mShowing = true;

        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

        LinearLayout searchContainer = (LinearLayout) findViewById(R.id.search_container);
        ViewBuilder.rowColorNoHighlight(searchContainer, 1, hasBackgroundImage());
        createSearchControls();
        createBookmarkPopup();
        listAdapter = new AttendeesListAdapter(this);

        ListView lv = ViewBuilder.listView(getListView(), listAdapter);
        lv.setOnScrollListener(this);

        // Loading starts last, after the adapter exists, because the data callbacks fill it.
        getAttendees();
    }

    private void getAttendees()
    {
        progress.setVisibility(View.VISIBLE);
        serviceUrl = confMan.getAttendeesUrl();
        // Results come back through onDataReady or onDataError on this activity.
        DataAccess.getInstance().getData(
                serviceUrl,
                false,
                AppSections.ATTENDEES,
                this,
                60000L
        );
    }

    private void createSearchControls()
    {
        TextView searchLabel = (TextView) findViewById(R.id.search_label);
        searchLabel.setTextColor(ThemeManager.getListTextColorBody());
        StringBuffer sb = new StringBuffer(getString(R.string.search));
        sb.append(getString(R.string.input_field_char));
        searchLabel.setText(sb.toString());

        searchEdt = (EditText) findViewById(R.id.search_text);
        searchEdt.addTextChangedListener(new TextWatcherAdapter()
        {
            public void afterTextChanged(Editable s)
            {
                filteredAttendees.clear();
                // An empty query with loaded data restores the full list at once; any other text,
                // and an empty query before data has loaded, goes through the countdown.
                searchString = s.toString().trim().toLowerCase();
                if (searchString.length() == 0 && !Utils.isEmpty(attendees))
                {
                    handler.post(attendeesReady);
                }
                else
                {
                    countDown();
                }
            }
        });

        searchBtn = (ImageView) findViewById(R.id.search_btn);
        searchBtn.setClickable(true);
        searchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the query and shows the full list again when data has loaded.
                searchEdt.setText("");
                if (!Utils.isEmpty(attendees))
                {
                    handler.post(attendeesReady);
                }
            }
        });
    }

    private void createBookmarkPopup()
    {
        bookmarkHolder = (LinearLayout) findViewById(R.id.bookmark_holder);
        // The letter label is inflated once, added to bookmarkHolder and kept invisible until
        // scrolling shows it.
        mDialogText = (TextView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.toast_text_view, null);
        mDialogText.setTextColor(ThemeManager.getListTextColorBody());
        mDialogText.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        bookmarkHolder.addView(mDialogText, lp);
    }

    @Override
    protected String getBackgroundImageUrl()
    {
        return confMan.getMoreBackgroundUrl();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The media player is reattached on each resume and cleaned up on destroy.
        if (mediaPlayer != null)
        {
            mediaPlayer.reattach();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mediaPlayer != null)
        {
            mediaPlayer.cleanup();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        try
        {
            // Reads the letter from the full attendees list at the first visible index; any
            // exception here, such as a null list before loading or an empty last name, is
            // swallowed and nothing changes for that event.
            char firstLetter = attendees.get(firstVisibleItem).getValue(R.string.K_LAST_NAME).charAt(0);
            firstLetter = Character.toUpperCase(firstLetter);
            if (!mShowing && firstLetter != mPrevLetter)
            {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(((Character) firstLetter).toString());
            // Each scroll event pushes the hide back: the pending hide is removed and reposted for
            // 2000 ms, so the label disappears two seconds after the last event.
            handler.removeCallbacks(removeWindowRunnable);
            handler.postDelayed(removeWindowRunnable, 2000);
            mPrevLetter = firstLetter;
        }
        catch (Exception e)
        {
        }

    }

    private Runnable removeWindowRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            removeWindow();
        }
    };

    private void removeWindow()
    {
        if (mShowing)
        {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    private void searchText()
    {
        ThreadFactory.newThread(
                new Runnable()
                {
                    public void run()
                    {
                        // Runs on its own thread; when attendees is null nothing is posted.
                        if (attendees != null)
                        {
                            for (DataRow item : attendees)
                            {
                                // Matching is a plain substring test on the joined, lower-cased
                                // values: "ann" matches first name Joanna, and "smith acme"
                                // matches last name Smith followed by company Acme.
                                String fName = item.getValue(R.string.K_FIRST_NAME).toLowerCase();
                                String lName = item.getValue(R.string.K_LAST_NAME).toLowerCase();
                                String company = item.getValue(R.string.K_COMPANY).toLowerCase();
                                String allTogether = StringHelper.build(fName, " ", lName, " ", company);
                                if (allTogether.contains(searchString))
                                {
                                    filteredAttendees.add(item);
                                }
                            }

                            handler.post(filteredAttendeesReady);
                        }
                    }
                },
                StringHelper.build(TAG, "->", "searchText()")
        ).start();
    }

    // Waits two seconds after the last keystroke before searching
    private void countDown()
    {
        // Example: a key at 0 s starts a thread; another key at 1.5 s interrupts it, resets
        // counter and starts a new one, so the search runs about two seconds after that last key,
        // near 3.5 s.
        progress.setVisibility(View.VISIBLE);
        counter = 0;
        // The earlier thread's current or next sleep throws InterruptedException, which ends it
        // without searching.
        if (counterThread != null && !counterThread.isInterrupted())
        {
            counterThread.interrupt();
        }

        counterThread = new Thread(StringHelper.build(TAG, "->", "countDown()"))
        {
            public void run()
            {
                try
                {
                    while (counter < 2)
                    {
                        sleep(1000);
                        counter++;
                    }
                    if (counter >= 2)
                    {
                        searchText();
                        interrupt();
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        };
        counterThread.start();
    }

    /********************************************************************/
    /*
     * DATA ACCESS
     */
    @Override
    public void onDataError(Exception error)
    {
        // Errors hide the progress view and still update the title with whatever count the adapter
        // holds.
        handler.post(errorRunnable);
    }

    private Runnable errorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            progress.setVisibility(View.GONE);
            mShowing = false;
            appendCount();
        }
    };

    @Override
    public void onDataReady(Object data)
    {
        AttendeesModel dataModel = (AttendeesModel) data;
        // Keeps the full list for searching and scrolling; setItems copies rows into the adapter's
        // own list, so clearing filteredAttendees on a keystroke does not change what is shown
        // until the next setItems.
        attendees = dataModel.getData();
        handler.post(attendeesReady);
    }

    private Runnable attendeesReady = new Runnable()
    {
        @Override
        public void run()
        {
            listAdapter.setItems(attendees);
            progress.setVisibility(View.GONE);
            searchBtn.requestFocus();
            appendCount();
        }
    };

    private Runnable filteredAttendeesReady = new Runnable()
    {
        @Override
        public void run()
        {
            listAdapter.setItems(filteredAttendees);
            progress.setVisibility(View.GONE);
            if (Utils.isEmpty(filteredAttendees))
            {
                MoroToast.makeText(R.string.error_no_search_results, Toast.LENGTH_SHORT);
            }
            appendCount();

            // Resets the label flag so the next scroll event with a new letter shows it again.
            mShowing = false;
        }
    };

    /*
     * DATA ACCESS
    /****************************************************************/

    private void appendCount()
    {
        // The title gets the adapter's current row count appended through
        // StringHelper.appendCount; without an action bar nothing happens.
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(StringHelper.appendCount(title, listAdapter.getCount()));
        }
    }

    private class AttendeesListAdapter extends AbstractListAdapter
    {
        public AttendeesListAdapter(Attendees activity)
        {
            super(activity.getApplicationContext());
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View rowView = convertView;

            // A new row is inflated along with its holder; a recycled row first has both images
            // hidden and their progress indicators shown.
            if (rowView == null)
            {
                holder = new ViewHolder();
                rowView = makeView(parent, holder);
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
                holder.avatar.setImageVisible(View.INVISIBLE);
                holder.flag.setImageVisible(View.INVISIBLE);
                holder.avatar.setProgressVisibility(View.VISIBLE);
                holder.flag.setProgressVisibility(View.VISIBLE);
            }

            DataRow row = items.get(position);

            // Counts how many images the row shows; with none, the text gets no left padding, and
            // with one or both it gets 12.
            int avatarCnt = 0;
            String val = row.getValue(R.string.K_THUMBNAIL);
            if (!Utils.isEmpty(val))
            {
                holder.avatar.setRoundedCorner(7f);
                holder.avatar.setImageUrl(val);
                holder.avatar.setVisibility(View.VISIBLE);
                // Only rows with a thumbnail get the avatar click listener, which is bound to this
                // position.
                holder.avatar.setOnClickListener(new OnAttendeeClickListener(position));
                avatarCnt++;
            }
            else
            {
                holder.avatar.setVisibility(View.GONE);
            }

            val = row.getValue(R.string.K_COUNTRY);
            if (!Utils.isEmpty(val))
            {
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setImageUrl(confMan.getFlagUrl(val));
                avatarCnt++;
            }
            else
            {
                holder.flag.setVisibility(View.GONE);
            }

            val = row.getValue(R.string.K_FIRST_NAME);
            StringBuffer firstName = new StringBuffer();
            StringBuffer lastName = new StringBuffer();
            if (!Utils.isEmpty(val))
            {
                firstName.append(val);
            }

            val = row.getValue(R.string.K_LAST_NAME);
            if (!Utils.isEmpty(val))
            {
                // The space only goes before a last name, so a row with just Ann shows "Ann", and
                // one with Ann and Lee shows "Ann Lee".
                lastName.append(" ").append(val);
            }
            ViewBuilder.titleText(holder.name, firstName.append(lastName).toString());

            val = row.getValue(R.string.K_COMPANY);
            if (!Utils.isEmpty(val))
            {
                ViewBuilder.infoText(holder.company, val);
                holder.company.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.company.setVisibility(View.GONE);
            }

            LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.text_wrapper);
            if (avatarCnt == 0)
            {
                ll.setPadding(0, 0, 10, 0);
            }
            else
            {
                ll.setPadding(12, 0, 10, 0);
            }

            ViewBuilder.listViewRow(rowView, position, Attendees.this.hasBackgroundImage(), holder.arrow);

            return rowView;
        }

        private View makeView(ViewGroup parent, ViewHolder holder)
        {
            View rowView = mInflater.inflate(R.layout.attendees_item_row, parent, false);
            holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.avatar.init(null, null, 50, 50);

            holder.flag = (ThreadedImageView) rowView.findViewById(R.id.flag);
            holder.flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.flag.init(null, null, 16, 16);

            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.company = (TextView) rowView.findViewById(R.id.company);
            holder.arrow = (ImageView) rowView.findViewById(R.id.right_arrow);
            rowView.setTag(holder);
            return rowView;
        }

        /**
         * Clears and refills the adapter's own list before notifying, so the caller's list is
         * copied and not kept.
         */
        @Override
        public void setItems(List<DataRow> items)
        {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            showPreview(position);
        }

        private class OnAttendeeClickListener implements View.OnClickListener
        {
            private int position;

            public OnAttendeeClickListener(int position)
            {
                this.position = position;
            }

            @Override
            public void onClick(View v)
            {
                showPreview(position);
            }
        }

        private void showPreview(int position)
        {
            if (!Utils.isNetworkUp())
            {
                MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
            }
            else
            {
                DataRow row = items.get(position);

                String twitter = row.getValue(R.string.K_TWITTER);
                String lUrl = row.getValue(R.string.K_URL);
                if (!Utils.isEmpty(twitter))
                {
                    StringBuffer sb = new StringBuffer("http://www.twitter.com");
                    sb.append("/").append(twitter);
                    lUrl = sb.toString();
                }

                if (!Utils.isEmpty(lUrl))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lUrl));
                    startActivity(intent);
                }
                else
                {
                    MoroToast.makeText(R.string.no_preview_available, Toast.LENGTH_SHORT);
                }
            }
        }

    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        TextView name, company;
        ThreadedImageView flag, avatar;
        ImageView arrow;
    }
}
