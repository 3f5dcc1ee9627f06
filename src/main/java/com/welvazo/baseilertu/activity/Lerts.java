/*
 * Lists lerts page by page: getLerts sends an XML request for the current page through
 * RequestTask, and onRequestCompleted parses the XML reply, appends each lert element to the list
 * shared with LertsAdapter and records whether more pages exist. The scroll listener asks for the
 * next page when the last row comes into view, guarded by isLoading and hasMoreToLoad. A loading
 * footer stays while more pages remain, and a "no lert" text in the header appears when the last
 * page arrives with the list still empty. Tapping a row's image or its reply status opens
 * LertDetails with that lert.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.welvazo.baseilertu.dto.LertMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Lerts extends BaseActivity implements AsyncListener{

    ListView mListView;
    ImageView mImageView;
    private LertsAdapter adapter;
    private List<LertMessage> lerts;
    View footer;
    View header;
    AlertDialog mAlertDialog;
    /**
     * Zero-based page sent as lastPageNumber; only the scroll listener advances it.
     */
    private int page = 0;
    /**
     * Starts true and is set true again for each request, so the scroll listener cannot start a
     * second request until a reply has been parsed.
     */
    private boolean isLoading = true;
    /**
     * Taken from the reply's haveMoreItems; false until the first reply, so no scroll paging
     * starts before then.
     */
    private boolean hasMoreToLoad = false;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListView = (ListView) findViewById(R.id.lv_lerts);
        header  = getLayoutInflater().inflate(R.layout.header_no_lert, mListView, false);
        footer  = getLayoutInflater().inflate(R.layout.footer_loading, mListView, false);
        // Header and footer are non-selectable; the header holds the empty-list text and the
        // footer the loading indicator.
        mListView.addHeaderView(header, null, false);
        mListView.addFooterView(footer, null, false);

        // The adapter keeps this same list, so lerts appended in onRequestCompleted appear after
        // notifyDataSetChanged.
        lerts = new ArrayList<LertMessage>();
        adapter = new LertsAdapter(this,lerts);
        mListView.setAdapter(adapter);
        
        mListView.setOnScrollListener(onScrollListener);
        getLerts();
    }
    
    public void getLerts(){
        
        // Request body for the current page, e.g. page 2 gives
        // <keywords><direction>in</direction><lastPageNumber>2</lastPageNumber></keywords>.
        String keywords = "<keywords>";
        keywords += "<direction>in</direction>";
        keywords += "<lastPageNumber>"+page+"</lastPageNumber>";
        keywords += "</keywords>";

        String msg = Utils.generateOldRequest("ilertu.lerts-list", Lerts.this, preferences,keywords);
        
        isLoading = true;
        RequestTask task = new RequestTask(Lerts.this,Lerts.this);
        // No progress dialog: the list footer already shows loading.
        task.setShowProgressDialog(false);
        task.execute("https://api.example/hybrid/lerts/list" , msg);   
    }

    

    /* (non-Javadoc)
     * @see com.welvazo.baseilertu.common.AsyncListener#onRequestCompleted(java.lang.String)
     */
    @Override
    public void onRequestCompleted(String results) {
        
        // Hidden on every reply, including a null one, and shown again only when more pages
        // remain.
        footer.setVisibility(View.GONE);
        if(results!=null){  
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations where the parser supports it
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse( new InputSource( new StringReader( results ) ) );
                // An errorDesc element anywhere marks a failed request; the error is shown and the
                // list and paging flags are left unchanged.
                if(document.getElementsByTagName("errorDesc").getLength() > 0){
                    
                    Utils.alertError(Lerts.this, document, mAlertDialog);
                    
                }else{
                    NodeList nodes = document.getElementsByTagName("lert");
                    // Each lert element becomes one LertMessage appended after those from earlier
                    // pages.
                    for(int i = 0 ; i < nodes.getLength() ; i++){
                        lerts.add(new LertMessage((Element) nodes.item(i)));
                    }
                    hasMoreToLoad = XMLUtils.getBoolean(document, "haveMoreItems");
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                    
                    if(hasMoreToLoad){
                        footer.setVisibility(View.VISIBLE);
                    }else{
                        // The empty text shows only when the final page is reached with nothing
                        // loaded at all.
                        if(lerts.size()==0){
                            header.findViewById(R.id.header_no_lert_text_view).setVisibility(View.VISIBLE);
                        }
                        // Once removed the footer is gone for good, which also lowers the
                        // totalItemCount the scroll check compares against.
                        mListView.removeFooterView(footer);
                    }
                }
                
            } catch (Exception e) {
                // Parse failures are only printed to the log.
                e.printStackTrace();
            }
        }
        
    }
    
    
    /**
     * Renders each LertMessage into an lv_lerts row, with one ImageLoader shared by all rows.
     */
    public class LertsAdapter extends BaseAdapter{

        private List<LertMessage> items = new ArrayList<LertMessage>();
        private LayoutInflater layoutInflater;
        private ImageLoader imageLoader;
        
        public LertsAdapter(Context context, List<LertMessage> items){
            layoutInflater = LayoutInflater.from(context);
            this.items = items;
            imageLoader = new ImageLoader(context,R.drawable.noimg);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public LertMessage getItem(int position) {
            return items.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            final LertMessage item = items.get(position);
            ViewHolder holder;
            // Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse it.
            if(convertView ==  null){
                convertView = layoutInflater.inflate(R.layout.lv_lerts, parent, false);
                
                holder = new ViewHolder();
                holder.userImage = (ImageView) convertView.findViewById(R.id.lert_user_image);
                holder.username = (TextView) convertView.findViewById(R.id.lert_username);
                holder.userTel = (ImageView) convertView.findViewById(R.id.lert_icon_call);
                holder.datePosted = (TextView) convertView.findViewById(R.id.lert_date_posted);
                holder.lertMessage = (TextView) convertView.findViewById(R.id.lert_message);
                holder.lertImage = (ImageView) convertView.findViewById(R.id.lert_image);
                holder.likeCommentInfo = (TextView) convertView.findViewById(R.id.lert_like_comment_info);
                holder.stationName = (TextView) convertView.findViewById(R.id.lert_station_name);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Rows are recycled, so the user image is reset first; otherwise a lert without a
            // picture URL would show the previous row's picture.
            holder.userImage.setImageResource(R.drawable.default_user);
            if(!item.getUserImageUrl().equals("")){
                imageLoader.displayImage(holder.userImage, item.getUserImageUrl());
            }
            // Visibility is set in both branches for the same recycling reason; only rows showing
            // an image get its click listener.
            if(!item.getLertImageUrl().equals("")){
                holder.lertImage.setVisibility(View.VISIBLE);
                holder.lertImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Lerts.this,LertDetails.class);
                        intent.putExtra("lert", item);
                        startActivityForResult(intent, 0);
                        
                    }
                });
                imageLoader.displayImage(holder.lertImage, item.getLertImageUrl());
            }else{
                holder.lertImage.setVisibility(View.GONE);
            }
            holder.username.setText(item.getUsername());
            holder.datePosted.setText(item.getSharedDatetime());
            // An empty note falls back to the default lert message string.
            if(!item.getNote().equals("")){
                holder.lertMessage.setText(item.getNote());
            }else{
                holder.lertMessage.setText(getString(R.string.default_lert_message));
            }
            holder.userTel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly to the lert's number, e.g. 555 becomes
                    // tel:555.
                    Intent intent = new Intent(Intent.ACTION_CALL); 
                    intent.setData(Uri.parse("tel:"+item.getUserTel())); 
                    startActivity(intent);                   
                }
            });
            
            // The last reply status with " >" acts as the link into the details screen.
            holder.likeCommentInfo.setText(item.getLastRepliedStatus() + " >");
            holder.likeCommentInfo.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Lerts.this,LertDetails.class);
                    intent.putExtra("lert", item);
                    startActivityForResult(intent, 0);
                    
                }
            });
            
            holder.stationName.setText(item.getStationName());
            
            return convertView;
        }
        
        private class ViewHolder{
            ImageView userImage;
            TextView username;            
            TextView datePosted;
            TextView lertMessage;
            ImageView lertImage;
            TextView likeCommentInfo;
            TextView stationName;
            ImageView userTel;            
        }
        
        
    }
    
    // loads the next page when the list is scrolled to the bottom
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (hasMoreToLoad && firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {             
                // The page only advances when connected, so an offline scroll does not skip a
                // page.
                if(Utils.checkConnection(Lerts.this)){
                    page++;
                    getLerts(); 
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.act_lerts;
    }

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getActivityTitle()
     */
    @Override
    protected String getActivityTitle() {
        // Title comes from the lert tab string.
        return getString(R.string.tab_lert);
    }

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getTopLeftListener()
     */
    @Override
    public View.OnClickListener getTopLeftListener() {
        // The top-left button just closes this screen.
        return new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();                
            }
        };
    }
    
    
}
