/*
 * Lets the user pick search filters, either as a checklist of property types or statuses or as one
 * or two scrolling wheels for a numeric range, chosen by the "list" and "idx" intent extras.
 * Choices are kept as 0/1 flags and wheel row indices in public static arrays, so they outlive
 * this screen, and selection changes set MainActivity.g_Instance.bFiltered. The static getters
 * turn those stored flags and indices into comma-joined codes or range values through the private
 * Get...RangeValue helpers. The wheel adapters label their rows with the same helpers, so a shown
 * row and its stored value come from one table.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.evbezo.libs.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class FilterSelectActivity extends Activity implements OnClickListener {
	/**
	 * True shows the checklist for filterLists[nIdx]; false shows the wheels for category nIdx.
	 */
	private boolean bList = true;
	/**
	 * Category index from the "idx" extra: 0 or 1 in list mode, and 0 to 5 (price, bedrooms,
	 * bathrooms, square feet, lot, year) in wheel mode. It selects rows in filterLists,
	 * flagFilters and flagwheels.
	 */
	private int		nIdx = 0;
	
	// For List View Items
	private static final String[][]	filterLists = { {"Single Family", "Residential income", 
		"Townhouse", "Condominium", "Apartment", "Land", "Manufactured", "All Others"}, { "Active", "Backup and Pending"} };
	/**
	 * Status query values, parallel by position to filterLists[1] and joined by getStatus.
	 */
	private static final String[]	filterStatus = { "Active", "Pending, Back Up Offer" };
	/**
	 * Property type codes, parallel by position to filterLists[0]; getHouseType joins the checked
	 * ones.
	 */
	private static final String[]	filterHouse = { "SI", "RE", "TO", "CO", "AP", "LA", "MA", "AL" };
	/**
	 * Checked state per list row, 1 for checked and 0 for not; row 0 has a slot per property type
	 * and row 1 a slot per status. Being static, checks persist for the life of the process.
	 */
	public static int[][]			flagFilters = {new int[8], new int[2] };
	
	// For WheelView Items
	public static int[][]				flagwheels = { new int[2], new int[2], new int[1], new int[2], new int[2], new int[2] };
	
	/**
	 * Guards around each wheel's index update; while one is true, that wheel's onChanged does
	 * nothing.
	 */
	private boolean					bWheelChanged = false;
	private boolean					bWheelChanged1 = false;
	private boolean					bWheelChanged2 = false;
	
	private boolean					bWheelScrolled = false;
	private boolean					bWheelScrolled1 = false;
	private boolean					bWheelScrolled2 = false;
	
	private int						nSelIdx = 0;
	private int						nSelIdx1 = 0;
	private int						nSelIdx2 = 0;
	
    public static final int		SORT_TYPE_NONE = 0;
    public static final int		SORT_TYPE_PRICE = 1;
    public static final int		SORT_TYPE_SQUAREFEET = 2;
    public static final int		SORT_TYPE_LOTSIZE = 3;
	
	/**
	 * Set by init when a price, square feet or lot wheel screen opens; other categories leave the
	 * previous value.
	 */
	public static int		sort_type = SORT_TYPE_NONE;	// 0: no sorting, 1: price, 2: square feet, 3: lot size
	public static int		sort_value = 0;
	
	private LayoutInflater	li;	
	
	/**
	 * Joins the filterStatus entries whose flag is 1 with commas and drops the trailing comma;
	 * with nothing checked it returns an empty string. Example: flags {1,0} give "Active".
	 */
	public static String getStatus() {
		String status = "";
		for (int i = 0; i < flagFilters[1].length; i++) {
			if (flagFilters[1][i] == 1) status += filterStatus[i] + ",";
		}
		if (status.length() > 0)
			status = status.substring(0, status.length() - 1);
		
		return status;
	}
	
	/**
	 * Same joining as getStatus over the property types: checks at positions 0 and 3 give "SI,CO".
	 */
	public static String getHouseType() {
		String type = "";
		for (int i = 0; i < flagFilters[0].length; i++) {
			if (flagFilters[0][i] == 1) type += filterHouse[i] + ",";
		}
		if (type.length() > 0)
			type = type.substring(0, type.length() - 1);
		
		return type;
	}
	
	/**
	 * True when both the min and max wheels of category idx sit on row 0, which for price,
	 * bedrooms, square feet and lot is the No Min / No Max row.
	 */
	public static boolean isRangeZero(int idx) {
		if (flagwheels[idx][0] == 0 && flagwheels[idx][1] == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Max price as a plain digit string from the max wheel's row; row 20 gives "550000" and row 0
	 * gives "0".
	 */
	public static String getMaxPrice() {
		return String.format("%d", GetPriceRangeValue(flagwheels[0][1], false));
	}

	public static String getMinPrice() {
		return String.format("%d", GetPriceRangeValue(flagwheels[0][0], true));
	}
	
	public static String getMaxBedroom() {
		return GetBedroomRangeValue(flagwheels[1][1], false);
	}

	public static String getMinBedroom() {
		return GetBedroomRangeValue(flagwheels[1][0], true);
	}
	
	/**
	 * Bathrooms use only a minimum, read from the single wheel slot.
	 */
	public static String getMinBathroom() {
		return GetBathroomMinValue(flagwheels[2][0]);
	}
	
	public static String getMaxSquare() {
		return String.format("%d", GetSQFTRangeValue(flagwheels[3][1], false));
	}

	public static String getMinSquare() {
		return String.format("%d", GetSQFTRangeValue(flagwheels[3][0], true));
	}
	
	public static String getMaxLot() {
		return GetLOTRangeValue(flagwheels[4][1], false);
	}

	public static String getMinLot() {
		return GetLOTRangeValue(flagwheels[4][0], true);
	}
	
	/**
	 * Year rows have no No Min row, so row 0 yields "1900".
	 */
	public static String getMaxYear() {
		return GetYearRangeValue(flagwheels[5][1]);
	}

	public static String getMinYear() {
		return GetYearRangeValue(flagwheels[5][0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait only, which also keeps the screen-width-based wheel sizing in init consistent.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_filter_detail);
		
		Intent intent = getIntent();
		// Missing extras fall back to the property type checklist (list mode, index 0).
		bList = intent.getBooleanExtra("list", true);
		nIdx = intent.getIntExtra("idx", 0);
		
		// The inflater must exist before the list adapter builds rows in getView.
		li = LayoutInflater.from(this);
		
		init();		
	}
	
	/**
	 * Shows either the checklist or the wheel layouts. nWheelCount stays 0 in list mode, so
	 * neither wheel branch below runs; in wheel mode it is 1 for bathrooms and 2 for the other
	 * five categories.
	 */
	public void init() {
		ImageView ivMain = (ImageView)findViewById(R.id.ivToMain); 
		ivMain.setOnClickListener(this);
		
		ImageView ivGear = (ImageView)findViewById(R.id.ivGear);
		ivGear.setOnClickListener(this);
		
		ListView listFilters = (ListView)findViewById(R.id.listFilter);
		LinearLayout layout1 = (LinearLayout)findViewById(R.id.wheel1);
		LinearLayout layout2 = (LinearLayout)findViewById(R.id.wheel2);
		
		int nWheelCount = 0;
		if (bList) {
			listFilters.setVisibility(View.VISIBLE);
			adapter = new FilterAdapter();
			listFilters.setAdapter(adapter);
			
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
		} else {
			listFilters.setVisibility(View.INVISIBLE);
			
			// Price, square feet and lot screens also choose the sort order; an idx outside 0 to 5
			// leaves nWheelCount at 0 and shows no wheel.
			switch (nIdx) {
				case 0:
					nWheelCount = 2;
					sort_type = SORT_TYPE_PRICE;
					break;
				case 1:
					nWheelCount = 2;
					break;
				case 2:
					nWheelCount = 1;
					break;
				case 3:
					nWheelCount = 2;
					sort_type = SORT_TYPE_SQUAREFEET;
					break;
				case 4:
					nWheelCount = 2;
					sort_type = SORT_TYPE_LOTSIZE;
					break;
				case 5:
					nWheelCount = 2;
					break;
			}
		}
		
		if (nWheelCount == 1) {
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
			
			// Single-wheel case (bathrooms): its choice goes into flagwheels[nIdx][0].
			WheelView wheel = (WheelView)findViewById(R.id.wheelView);		
			wheel.setViewAdapter(new WheelArrayAdapter1(this));
			OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					// The guard is raised while the index is recorded, so a nested change
					// notification during the update is skipped.
					if (!bWheelChanged) {
						bWheelChanged = true;
						nSelIdx = wheel.getCurrentItem();
						flagwheels[nIdx][0] = nSelIdx;
						
						MainActivity.g_Instance.bFiltered = true;
						bWheelChanged = false;
					}
				}
				
			};
			wheel.addChangingListener(wheelListener);
			
			OnWheelClickedListener click = new OnWheelClickedListener() {
	            public void onItemClicked(WheelView wheel, int itemIndex) {
	                // Tapping a row moves the wheel to that row with animation.
	                wheel.setCurrentItem(itemIndex, true);
	            }
	        };
	        wheel.addClickingListener(click);
			
			OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
					bWheelScrolled = true;
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					// When a drag or fling ends, the settled row is recorded; raising
					// bWheelChanged first keeps onChanged out during this write.
					bWheelScrolled = false;
					bWheelChanged = true;
					nSelIdx = wheel.getCurrentItem();
					flagwheels[nIdx][0] = nSelIdx;
					
					MainActivity.g_Instance.bFiltered = true;
											
					bWheelChanged = false;
				}
				
			};
			wheel.addScrollingListener(scrollListener);
			// Restores the saved row after the adapter is set, so reopening the screen shows the
			// last choice.
			wheel.setCurrentItem(flagwheels[nIdx][0]);
		} else if (nWheelCount == 2) {
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			
			// The two wheels share the screen width minus a 15dp margin on each side: at 1080px
			// wide and density 3, pixels is 45 and each wheel gets (1080 - 90) / 2 = 495px.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = Math.round(15 * scale);
			
			WheelView wheel1 = (WheelView)findViewById(R.id.wheelView1);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wheel1.getLayoutParams();
			params.width = (metrics.widthPixels - (pixels * 2)) / 2;
			wheel1.setLayoutParams(params);
			
			// The left wheel edits the minimum in slot 0, and its adapter labels row 0 "No Min".
			wheel1.setViewAdapter(new WheelArrayAdapter1(this));			
			OnWheelChangedListener wheelListener1 = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					if (!bWheelChanged1) {
						bWheelChanged1 = true;
						nSelIdx1 = wheel.getCurrentItem();
						flagwheels[nIdx][0] = nSelIdx1;
						
						MainActivity.g_Instance.bFiltered = true;
						
						bWheelChanged1 = false;
					}
				}
				
			};
			wheel1.addChangingListener(wheelListener1);
			OnWheelClickedListener click1 = new OnWheelClickedListener() {
	            public void onItemClicked(WheelView wheel, int itemIndex) {
	                wheel.setCurrentItem(itemIndex, true);
	            }
	        };
	        wheel1.addClickingListener(click1);
			
			OnWheelScrollListener scrollListener1 = new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
					bWheelScrolled1 = true;
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					bWheelScrolled1 = false;
					bWheelChanged1 = true;
					nSelIdx1 = wheel.getCurrentItem();
					flagwheels[nIdx][0] = nSelIdx1;
					
					MainActivity.g_Instance.bFiltered = true;
											
					bWheelChanged1 = false;
				}
				
			};
			wheel1.addScrollingListener(scrollListener1);
			wheel1.setCurrentItem(flagwheels[nIdx][0]);
			
			WheelView wheel2 = (WheelView)findViewById(R.id.wheelView2);
			// The right wheel edits the maximum in slot 1, labelled by WheelArrayAdapter2 with "No
			// Max" on row 0.
			wheel2.setViewAdapter(new WheelArrayAdapter2(this));
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) wheel2.getLayoutParams();
			params1.width = (metrics.widthPixels - (pixels * 2)) / 2;
			wheel2.setLayoutParams(params1);
			
			OnWheelChangedListener wheelListener2 = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					if (!bWheelChanged2) {
						bWheelChanged2 = true;
						nSelIdx2 = wheel.getCurrentItem();
						flagwheels[nIdx][1] = nSelIdx2;
						
						MainActivity.g_Instance.bFiltered = true;
						
						bWheelChanged2 = false;
					}
				}
				
			};
			wheel2.addChangingListener(wheelListener2);
			OnWheelClickedListener click2 = new OnWheelClickedListener() {
	            public void onItemClicked(WheelView wheel, int itemIndex) {
	                wheel.setCurrentItem(itemIndex, true);
	            }
	        };
	        wheel2.addClickingListener(click2);
			
			OnWheelScrollListener scrollListener2 = new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
					bWheelScrolled2 = true;
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					bWheelScrolled2 = false;
					bWheelChanged2 = true;
					nSelIdx2 = wheel.getCurrentItem();
					flagwheels[nIdx][1] = nSelIdx2;
					
					MainActivity.g_Instance.bFiltered = true;
											
					bWheelChanged2 = false;
				}
				
			};
			wheel2.addScrollingListener(scrollListener2);
			wheel2.setCurrentItem(flagwheels[nIdx][1]);
		} 
	}
	
	@Override
	public void onClick(View v) {
		// Only the ivToMain image leads anywhere; it closes the screen like the back key.
		if (v.getId() == R.id.ivToMain) {
			onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    // Called after finish so the slide animation applies to this screen closing.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	/**
	 * Flag 0 hides the check dot with INVISIBLE, so the row keeps its layout space; any other flag
	 * shows it.
	 */
	private void checkIcon(View view, int nflag) {
		if (nflag == 0) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Created in init only in list mode.
	 */
	private FilterAdapter adapter;
	/**
	 * Lists filterLists[nIdx] with a check dot per row that reflects flagFilters[nIdx]; tapping a
	 * row toggles its own flag.
	 */
	public class FilterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// nIdx must be 0 or 1 here, since filterLists has two rows.
			return filterLists[nIdx].length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			if (convertView == null) {
				// The dot drawable is set only when a row is first inflated; recycled rows already
				// carry it and only have their visibility refreshed.
				view = (LinearLayout) li.inflate(R.layout.filter_item, null);
				ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
				ivIcon.setImageResource(R.drawable.select_dot);
			} else {
				view = (LinearLayout) convertView;
			}

			TextView txtFilter = (TextView) view.findViewById(R.id.txtFilter);
			txtFilter.setText(filterLists[nIdx][position]);
			
			ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			checkIcon(ivIcon, flagFilters[nIdx][position]);

			// The listener is replaced on every bind and captures this position, so a recycled row
			// toggles the item it currently shows.
			final int idx = position;
			
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int nFlag = flagFilters[nIdx][idx];

					// Turns 0 into 1 and any other value back into 0.
					if (nFlag == 0) {
						flagFilters[nIdx][idx] = 1;
					} else {
						flagFilters[nIdx][idx] = 0;
					}
					
					MainActivity.g_Instance.bFiltered = true;
					
					// Only the tapped row's icon is updated, since no other row depends on this
					// flag.
					ImageView ivIcon = (ImageView) arg0.findViewById(R.id.ivIcon);
					checkIcon(ivIcon, flagFilters[nIdx][idx]);
				}
			});

			return view;
		}
	}
	
	/**
	 * Maps a price wheel row to dollars in four bands; min does not affect the result. Rows 1 to
	 * 19 run from 50,000 to 500,000 in 25,000 steps, rows 20 to 29 climb by 50,000 to 1,000,000,
	 * rows 30 to 45 by 250,000 to 5,000,000, and rows 46 to 50 by 1,000,000 to 10,000,000. Row 0
	 * and rows past 50 give 0.
	 */
	private static long	GetPriceRangeValue(int row, boolean min) {
		long ret = 0L;
		
		if (row == 0) ret = 0L;
		else if (row <= 19) ret = (row + 1) * 25 * 1000;
		else if (row <= 29) ret = (500 + (row - 19) * 50) * 1000;
		else if (row <= 45) ret = (1000 + (row - 29) * 250) * 1000;
		else if (row <= 50) ret = (5 + (row - 45) * 1) * 1000 * 1000;
		
		return ret;
	}
	
	/**
	 * Row 0 means no limit and reads "No Min" or "No Max" depending on min; other rows are their
	 * own count, so row 3 is "3".
	 */
	private static String GetBedroomRangeValue(int row, boolean min) {
		if (row == 0) return min ? "No Min" : "No Max";
		
		return String.format("%d", row);
	}
	
	/**
	 * Rows 0 to 2 read "0", "1" and "1.25"; from row 3 the value is the row minus 1, so row 3 is
	 * "2" and row 8 is "7".
	 */
	private static String GetBathroomMinValue(int row) {
		String ret = "";
		if (row == 0) ret = "0";
		else if (row == 1) ret = "1";
		else if (row == 2) ret = "1.25";
		else ret = String.format("%d", row - 1);
		
		return ret;
	}
	
	/**
	 * Rows 1 to 11 give (row + 1) * 250, from 500 up to 3,000 square feet; rows 12 to 21 add 500
	 * each, from 3,500 up to 8,000. Row 0 and rows past 21 give 0, and min is not used.
	 */
	private static long GetSQFTRangeValue(int row, boolean min) {
		long ret = 0L;
		if (row == 0) ret = 0L;
		else if (row <= 11) ret = (row + 1) * 250;
		else if (row <= 21) ret = 3000 + (row - 11) * 500;
		
		return ret;
	}
	
    /**
     * Rows 1 to 4 give 2,000 to 8,000 in steps of 2,000 as plain digits; rows 5 to 14 are fixed
     * acre labels, and any later row reads "100 Acre".
     */
    private static String GetLOTRangeValue(int row, boolean min) {
		if (row == 0) return min ? "No Min" : "No Max";
		else if (row <= 4) return String.format("%d", row * 2000);
		else if (row == 5) return ".25 Acre";
		else if (row == 6) return "0.5 Acre";
		else if (row == 7) return "1 Acre";
		else if (row == 8) return "2 Acre";
		else if (row == 9) return "2.5 Acre";
		else if (row == 10) return "3 Acre";
		else if (row == 11) return "4 Acre";
		else if (row == 12) return "5 Acre";
		else if (row == 13) return "10 Acre";
		else if (row == 14) return "50 Acre";
		else return "100 Acre";
	}
	
    /**
     * Rows 0 to 4 step by 20 years from 1900 to 1980, row 5 is 1990, and rows 6 to 8 step by 5 up
     * to 2005. Later rows add one year each, so row 9 is 2006 and row 16 is 2013.
     */
    private static String	GetYearRangeValue(int row) {
		if (row <= 4) return String.format("%d", row * 20 + 1900);
		else if (row == 5) return "1990";
		else if (row <= 8) return String.format("%d", 1990 + (row - 5) * 5);
		
		return String.format("%d", row + 2005 - 8);
    }
    
	/**
	 * Labels the left (minimum) wheel for category nIdx through the same row helpers the getters
	 * use, so the shown row and the stored value match.
	 */
	private class	WheelArrayAdapter1 extends AbstractWheelTextAdapter {		
	    
	    /**
	     * Constructor
	     */
	    protected WheelArrayAdapter1(Context context) {
	        super(context, R.layout.wheel_left_text_item, NO_RESOURCE);        
	        setItemTextResource(R.id.text);
	    }

	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        View view = super.getItem(index, cachedView, parent);
	        
		    TextView textItem = (TextView) view.findViewById(R.id.text);
		    String	text = "";
		    switch (nIdx) {
		    case 0:
		    	// Price row 0 is labelled "No Min"; other rows are formatted with
		    	// Constants.currencyFormat.
		    	long price = GetPriceRangeValue(index, false);
		    	if (price == 0L)
		    		text = "No Min";
		    	else
		    		text = Constants.currencyFormat.format(price);
		    	break;
		    case 1:
		    	text = GetBedroomRangeValue(index, true);
		    	break;
		    case 2:
		    	text = GetBathroomMinValue(index);
		    	// Bathroom row 0 becomes "No Min" and the other rows get a "+", so row 2 reads
		    	// "1.25+".
		    	if (text.equalsIgnoreCase("0"))
		    		text = "No Min";
		    	else
		    		text += "+";
		    	break;
		    case 3:
		    	long sqft = GetSQFTRangeValue(index, false);
		    	if (sqft == 0L)
		    		text = "No Min";
		    	else
		    		text = Constants.numberFormat.format(sqft);
		    	break;
		    case 4:
		    	text = GetLOTRangeValue(index, true);
		    	break;
		    case 5:
		    	text = GetYearRangeValue(index);
		    	break;
		    }
		    
		    textItem.setText(text);
	        return view;
	    }

	    @Override
	    public int getItemsCount() {
	    	// Counts match each helper's table: 51 price rows (0 to 50), 8 bedroom, 9 bathroom, 22
	    	// square feet, 16 lot and 17 year rows. An unknown nIdx gives an empty wheel.
	    	int nCount = 0;
	    	switch (nIdx) {
	    	case 0:
	    		nCount = 51;
	    		break;
	    	case 1:
	    		nCount = 8;
	    		break;
	    	case 2:
	    		nCount = 9;
	    		break;
	    	case 3:
	    		nCount = 22;
	    		break;
	    	case 4:
	    		nCount = 16;
	    		break;
	    	case 5:
	    		nCount = 17;
	    		break;
	    	}
	    	
	        return nCount;
	    }

	    @Override
	    protected CharSequence getItemText(int index) {
	        String text = "";
	        switch (nIdx) {
	        case 0:
	        	long price = GetPriceRangeValue(index, true);
	        	if (price == 0)
	        		text = "No Min";
	        	else
	        		text = Constants.currencyFormat.format(price);
	        	break;
	        case 1:
	        	text = GetBedroomRangeValue(index, true);
	        	break;
		    case 2:
		    	text = GetBathroomMinValue(index);
		    	if (text.equalsIgnoreCase("0"))
		    		text = "No Min";
		    	else
		    		text += "+";
		    	break;
		    case 3:
		    	long sqft = GetSQFTRangeValue(index, true);
		    	if (sqft == 0L)
		    		text = "No Min";
		    	else
		    		text = Constants.numberFormat.format(sqft);
		    	break;
		    case 4:
		    	text = GetLOTRangeValue(index, true);
		    	break;
		    case 5:
		    	text = GetYearRangeValue(index);
		    	break;
	        }		
	        
	        return text;
	    }
	}
	
	/**
	 * Labels the right (maximum) wheel from the same row tables as WheelArrayAdapter1, with "No
	 * Max" on row 0 for price, bathrooms and square feet.
	 */
	private class	WheelArrayAdapter2 extends AbstractWheelTextAdapter {		
	    
	    /**
	     * Constructor
	     */
	    protected WheelArrayAdapter2(Context context) {
	        super(context, R.layout.wheel_left_text_item, NO_RESOURCE);        
	        setItemTextResource(R.id.text);
	    }

	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        View view = super.getItem(index, cachedView, parent);
	        
		    TextView textItem = (TextView) view.findViewById(R.id.text);
		    String	text = "";
		    switch (nIdx) {
		    case 0:
		    	long price = GetPriceRangeValue(index, false);
		    	if (price == 0L)
		    		text = "No Max";
		    	else
		    		text = Constants.currencyFormat.format(price);
		    	break;
		    case 1:
		    	text = GetBedroomRangeValue(index, false);
		    	break;
		    case 2:
		    	text = GetBathroomMinValue(index);
		    	if (text.equalsIgnoreCase("0"))
		    		text = "No Max";
		    	else
		    		text += "+";
		    	break;
		    case 3:
		    	long sqft = GetSQFTRangeValue(index, false);
		    	if (sqft == 0L)
		    		text = "No Max";
		    	else
		    		text = Constants.numberFormat.format(sqft);
		    	break;
		    case 4:
		    	text = GetLOTRangeValue(index, false);
		    	break;
		    case 5:
		    	text = GetYearRangeValue(index);
		    	break;
		    }
		    
		    textItem.setText(text);
	        return view;
	    }

	    @Override
	    public int getItemsCount() {
	    	// Same counts as the left wheel, since both wheels index the same helper tables.
	    	int nCount = 0;
	    	switch (nIdx) {
	    	case 0:
	    		nCount = 51;
	    		break;
	    	case 1:
	    		nCount = 8;
	    		break;
	    	case 2:
	    		nCount = 9;
	    		break;
	    	case 3:
	    		nCount = 22;
	    		break;
	    	case 4:
	    		nCount = 16;
	    		break;
	    	case 5:
	    		nCount = 17;
	    		break;
	    	}
	    	
	        return nCount;
	    }

	    @Override
	    protected CharSequence getItemText(int index) {
	        String text = "";
	        switch (nIdx) {
	        case 0:
	        	long price = GetPriceRangeValue(index, true);
	        	if (price == 0)
	        		text = "No Max";
	        	else
	        		text = Constants.currencyFormat.format(price);
	        	break;
	        case 1:
	        	text = GetBedroomRangeValue(index, true);
	        	break;
		    case 2:
		    	text = GetBathroomMinValue(index);
		    	if (text.equalsIgnoreCase("0"))
		    		text = "No Max";
		    	else
		    		text += "+";
		    	break;
		    case 3:
		    	long sqft = GetSQFTRangeValue(index, true);
		    	if (sqft == 0L)
		    		text = "No Max";
		    	else
		    		text = Constants.numberFormat.format(sqft);
		    	break;
		    case 4:
		    	text = GetLOTRangeValue(index, true);
		    	break;
		    case 5:
		    	text = GetYearRangeValue(index);
		    	break;
	        }		
	        
	        return text;
	    }
	}
}
