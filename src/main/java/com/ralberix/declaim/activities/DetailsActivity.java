/*
 * Shows a per-character score breakdown in a grid. onCreate reads three parallel string lists
 * (characters, words, scores) and an overall rank from the launching intent. It puts the rank in
 * the header and hands the lists to an inner BaseAdapter. The adapter builds one cell per score
 * entry, reuses inflated cells through a tag-held view holder, and colours each cell's three text
 * views by that entry's score band. The back button only finishes the activity.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ralberix.declaim.R;

import java.util.ArrayList;

public class DetailsActivity extends Activity implements View.OnClickListener{

	Button bt_back;
	
	GridView gridView;
	
	TextView tv_title,tv_score;
	
	/**
	 * getIntentData replaces these empty lists with the ones carried in the intent before initView
	 * passes them to the adapter.
	 */
	ArrayList<String> list_char = new ArrayList<String>();
	ArrayList<String> list_word = new ArrayList<String>();
	ArrayList<String> list_score = new ArrayList<String>();
	
	String rank;
	LayoutInflater inflater;
	MyGridAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_layout);
		
		getIntentData();
		initView();
	}

	public void getIntentData(){
		// Expects extras under list_char, list_score, list_word and rank, as ResultActivity's
		// detail click supplies them. getExtras is dereferenced directly, so the activity must be
		// started with extras.
		Bundle bundle = getIntent().getExtras();
		list_char = bundle.getStringArrayList("list_char");
		list_score = bundle.getStringArrayList("list_score");
		list_word = bundle.getStringArrayList("list_word");
		rank = bundle.getString("rank");
		
		System.out.println("list_char =="+list_char.toString());
		System.out.println("list_score =="+list_score.toString());
		System.out.println("list_word =="+list_word.toString());
		System.out.println("rank =="+rank);
	}
	
	
	public void initView(){
		bt_back = findViewById(R.id.bt_back);
		gridView = findViewById(R.id.gridView);
		tv_title = findViewById(R.id.tv_title);
		tv_score = findViewById(R.id.tv_score);
		
		tv_score.setText("总分:"+rank);
		bt_back.setOnClickListener(this);
		
		adapter = new MyGridAdapter(this, list_char, list_word, list_score);
		gridView.setAdapter(adapter);
		
		// getView reads this field, so it only needs to be set before the grid first lays out its
		// cells. Layout happens after onCreate returns, so setting it after setAdapter still
		// works.
		inflater = LayoutInflater.from(this);
	}
	@Override
	public void onClick(View view) {
		if(view == bt_back){
			finish();
		}
	}
	
	class MyGridAdapter extends BaseAdapter{
		
		private Context context = null;
		ArrayList<String> list_char = new ArrayList<String>();
		ArrayList<String> list_word = new ArrayList<String>();
		ArrayList<String> list_score = new ArrayList<String>();
		
		public MyGridAdapter(Context context,ArrayList<String> list_char,ArrayList<String> list_word,
				ArrayList<String> list_score){
			this.context = context;
			// Stores the caller's list references rather than copies. The three lists must be the
			// same length, because the cell count comes from list_score alone.
			this.list_score = list_score;
			this.list_char = list_char;
			this.list_word = list_word;
			
			System.out.println("adapter list_char =="+list_char.toString());
			System.out.println("adapter list_score =="+list_score.toString());
			System.out.println("adapter list_word =="+list_word.toString());
			
		}
		@Override
		public int getCount() {
			// getView indexes list_word and list_char at the same position, so either one being
			// shorter than list_score throws IndexOutOfBoundsException.
			return list_score.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder = null;
			// A null view means there is no recycled cell. The code inflates one, finds its three
			// text views once and keeps them in a Holder tag, so recycled cells skip findViewById.
			if(view == null){
				view = inflater.inflate(R.layout.grid_item, null);
				holder = new Holder();
				
				holder.tv_score = view.findViewById(R.id.tv_score);
				holder.tv_word = view.findViewById(R.id.tv_word);
				holder.tv_char = view.findViewById(R.id.tv_char);
				
				view.setTag(holder);
			}else{
				holder = (Holder) view.getTag();
			}
			
			// text colour by score band: >=80, 70-79, 60-69, below 60
			if(Integer.parseInt(list_score.get(position)) >= 80){
				holder.tv_score.setTextColor(Color.parseColor("#22ac38"));
				holder.tv_word.setTextColor(Color.parseColor("#22ac38"));
				holder.tv_char.setTextColor(Color.parseColor("#22ac38"));
			}else if(Integer.parseInt(list_score.get(position)) >= 70 &&
					Integer.parseInt(list_score.get(position)) < 80){
				// A score of "75" lands here: it fails the >= 80 test above and passes 70 <= 75 <
				// 80. A score string that is not an integer throws NumberFormatException at the
				// first parse.
				holder.tv_score.setTextColor(Color.parseColor("#e7d800"));
				holder.tv_word.setTextColor(Color.parseColor("#e7d800"));
				holder.tv_char.setTextColor(Color.parseColor("#e7d800"));
			}else if(Integer.parseInt(list_score.get(position))>= 60 &&
					Integer.parseInt(list_score.get(position))<70){
				holder.tv_score.setTextColor(Color.parseColor("#f39700"));
				holder.tv_word.setTextColor(Color.parseColor("#f39700"));
				holder.tv_char.setTextColor(Color.parseColor("#f39700"));
			}else{
				holder.tv_score.setTextColor(Color.parseColor("#e60012"));
				holder.tv_word.setTextColor(Color.parseColor("#e60012"));
				holder.tv_char.setTextColor(Color.parseColor("#e60012"));
			}
			
			// Colours and text are both set on every call, so a recycled cell never keeps the
			// previous entry's look.
			holder.tv_score.setText(list_score.get(position));
			holder.tv_word.setText(list_word.get(position));
			holder.tv_char.setText(list_char.get(position));
			
			return view;
		}
		
		private class Holder{
			TextView tv_score,tv_word,tv_char;

			public TextView getTv_word() {
				return tv_word;
			}

			public void setTv_word(TextView tv_word) {
				this.tv_word = tv_word;
			}

			public TextView getTv_char() {
				return tv_char;
			}

			public void setTv_char(TextView tv_char) {
				this.tv_char = tv_char;
			}

			public TextView getTv_score() {
				return tv_score;
			}

			public void setTv_score(TextView tv_score) {
				this.tv_score = tv_score;
			}
			
		}
	}

}
