package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Adapter to display the articles
 */
public class ArticleAdapter
		extends ArrayAdapter<Artikel>
{
	/**
	 * Artikel to be displayed
	 */
	private final List<Artikel> selectedArticles;
	/**
	 * GalnenorApp for accessing the application related information
	 */
	private final GalnenorApp app;
	/**
	 * Searchbar
	 */
	private final EditText searcher;
	/**
	 * AdapterChangeListener listening the article changes
	 */
	private AdapterChangeListener listener;

	/**
	 * Type for updating price of an article
	 */
	private static final String PRICE_TYPE = "price";

	/**
	 * Type for updating discount of an article
	 */
	private static final String DISCOUNT_TYPE = "discount";

	/**
	 * Type for updating count of an article
	 */
	private static final String COUNT_TYPE = "count";

	/**
	 * Initialises the ArticleAdapter with the given parameters
	 * @param context The Context for deriving resources
	 * @param resource The resource if of the view layout
	 * @param app The GalnenorApp for accessing the application related information
	 * @param articles The Articles to be displayed
	 * @param searcher The searchbar
	 */
	public ArticleAdapter(Context context, int resource, GalnenorApp app, List<Artikel> articles, EditText searcher)
	{
		// ArrayAdapter keeps a reference to the given list, so selectedArticles is the same list
		// the adapter displays.
		super(context, resource, articles);
		this.app = app;
		this.selectedArticles = articles;
		this.searcher = searcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Artikel a = getItem(position);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A fresh row is inflated every time. Each EditText then has exactly one watcher, bound to
		// this row's article.
		convertView = inflater.inflate(R.layout.article_list_item, parent, false);
		// The row position is stored as a String tag.
		convertView.setTag(String.valueOf(position));

		setInfo(convertView, a);

		return convertView;
	}

	/**
	 * Sets the fields for the artikel on the given view
	 *
	 * @param convertView The view the data should be set
	 * @param a           The artikel with the data
	 */
	private void setInfo(View convertView, Artikel a)
	{
		TextView bezeich = (TextView) convertView.findViewById(R.id.article_bezeich);
		bezeich.setText(a.getBezeich());

		TextView einheit = (TextView) convertView.findViewById(R.id.article_unit);
		einheit.setText(a.getEinheit());

		TextView lager = (TextView) convertView.findViewById(R.id.article_lager);
		lager.setText(a.getPlaceString());

		EditText count = (EditText) convertView.findViewById(R.id.count);
		// Only digits and the locale decimal separator can be typed. No minus sign is accepted, so
		// negative counts, prices and discounts cannot be entered.
		count.setKeyListener(DigitsKeyListener.getInstance("0123456789" +
				NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
		count.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(a.getNewCount())));
		initChangeListener(count, a, COUNT_TYPE);

		count.setOnKeyListener((view, keyCode, keyEvent) ->
		{
			// If the event is a key-down on a "Enter"
			if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
					((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
							(keyCode == KeyEvent.KEYCODE_ENTER) ||
							(keyCode == KeyEvent.KEYCODE_TAB)))
			{
				// Enter, D-pad centre or Tab removes the article only when the text is exactly
				// "0"; "0.0" or "00" keep it. The key event is consumed in every case.
				if(count.getText().toString().equals("0"))
				{
					removeArticle(a);
				}
				return true;
			}
			return false;
		});

		EditText price = (EditText) convertView.findViewById(R.id.price);
		price.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
		price.setText(NumberFormatUtil.changeDelimiterForDiscount(String.valueOf(a.getPrice())));
		initChangeListener(price, a, PRICE_TYPE);

		EditText discount = (EditText) convertView.findViewById(R.id.discount);
		// The filter looks for the locale decimal separator. Once the text already has one with at
		// least one character after it, every further insertion is dropped, wherever it goes. "12."
		// still accepts a digit, while "12.5" accepts nothing more, not even before the point.
		// Deletions still apply.
		discount.setFilters(new InputFilter[]{
				(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) ->
				{
					String dstStr = dest.toString();
					int index = dstStr.indexOf(NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator());
					if(index < 0)
					{
						// Filter nothing
						return null;
					} else
					{
						if(dstStr.length() - index - 1 >= 1)
						{
							// Filter the current input
							return "";
						} else
						{
							// Filter nothing
							return null;
						}
					}
				}
		});
		discount.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
		discount.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(a.getDiscount())));
		initChangeListener(discount, a, DISCOUNT_TYPE);

		// The charge row is added only for articles with a non-null charge.
		if(a.getCharge() != null)
		{
			initChargeView(a, convertView);
		}
	}

	/**
	 * Displays the charge from the article on the given view when the article has a charge
	 *
	 * @param a           The article with the charge
	 * @param convertView The view where the charge should be displayed
	 */
	private void initChargeView(Artikel a, View convertView)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The charge row is inflated against convertView for its layout params but not attached.
		// It is added at the end, after its colours are set.
		View chargeView = inflater.inflate(R.layout.charge_item, ((ViewGroup) convertView), false);

		TextView ch = (TextView) chargeView.findViewById(R.id.charge);
		ch.setText(a.getCharge());

		TextView date = (TextView) chargeView.findViewById(R.id.date);
		date.setText(DateConverter.getLocalFormattedDate(a.getAblaufd(), getContext()));

		// Only medication and spare parts are coloured, each using its own interval from the
		// system info. Other types keep the layout colours.
		if(a.getType() == ConsumerGoodsType.MEDICATION)
		{
			checkValidation((TextView) chargeView.findViewById(R.id.charge),
					(TextView) chargeView.findViewById(R.id.date),
					app.getSystemInfo().getMedValidInterval(),
					a.getAblaufd());
		} else if(a.getType() == ConsumerGoodsType.SPARE_PART)
		{
			checkValidation((TextView) chargeView.findViewById(R.id.charge),
					(TextView) chargeView.findViewById(R.id.date),
					app.getSystemInfo().getSparePartsValidInterval(),
					a.getAblaufd());
		}
		((ViewGroup) convertView).addView(chargeView);
	}

	/**
	 * Checks the validation date and changes the charge textColor in that case
	 *
	 * @param chargeView      The textView for the charge
	 * @param dateView        THe textView for the validation date
	 * @param validationDays  The number of days before a charge expires
	 * @param ablaufD         The validation date
	 */
	private void checkValidation(TextView chargeView, TextView dateView, int validationDays, String ablaufD)
	{
		LocalDate currentDate = LocalDate.now();
		// Joda's DateTime string constructor expects an ISO date; other formats throw
		// IllegalArgumentException. A date-only value parses to midnight.
		DateTime ablaufDate = new DateTime(ablaufD);

		// Expired charges (on or before today) turn red. Otherwise they turn orange if fewer than
		// validationDays full days remain, counted from now. With 30 days, an expiry 29 full days
		// ahead is orange and 30 days ahead is not.
		if(DateUtils.isDateBeforeOrEqualsToday(ablaufD))
		{
			// Markiere überfällige Vorgabe Chargen rot
			chargeView.setTextColor(Color.RED);
			dateView.setTextColor(Color.RED);
		} else
		{
			// Markiere Chargen mit Ablaufdatum innerhalb der eingestellten Tage (Vorlaufzeit) gelb
			if(Days.daysBetween(currentDate.toDateTimeAtCurrentTime(), ablaufDate).getDays() < validationDays)
			{
				chargeView.setTextColor(Color.rgb(255, 181, 46));
				dateView.setTextColor(Color.rgb(255, 181, 46));
			}
		}
	}

	/**
	 * Change listener for the countfields
	 *
	 * @param editText The countfield to be changed
	 * @param type after what the news amount should be filtered
	 * @param item The article with the price, discount or count
	 */
	private void initChangeListener(EditText editText, Artikel item, String type)
	{
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString();
				try
				{
					// A type string outside the three constants changes nothing but still reaches
					// countChanged.
					switch(type)
					{
						case PRICE_TYPE:
							item.setPrice(NumberFormatUtil.replaceDelimiter(str));
							break;
						case DISCOUNT_TYPE:
							item.setDiscount(NumberFormatUtil.replaceDelimiter(str));
							break;
						case COUNT_TYPE:
							item.setNewCount(NumberFormatUtil.replaceDelimiter(str));
							break;
					}

					// Fires on every successful parse, so the listener must be registered before
					// the user edits any field.
					countChanged();
				} catch(NumberFormatException e)
				{
					switch(type)
					{
						case PRICE_TYPE:
							item.setPrice(0.0);
							break;
						case DISCOUNT_TYPE:
							item.setDiscount(0.0);
							break;
						case COUNT_TYPE:
							item.setNewCount(0.0);
							break;
					}
					// setText("0") runs this watcher once more with "0".
					editText.setText("0");
				}
			}
		});

		// The first touch selects the whole value so typing replaces it; later touches behave
		// normally.
		editText.setOnTouchListener((view, event) ->
		{
			EditText edit = (EditText) view;
			if(!edit.isFocused())
			{
				edit.requestFocus();
				edit.selectAll();
				return true;
			}
			return false;
		});
	}

	/**
	 * Removes the article from the list
	 *
	 * @param article The article to be deleted
	 */
	private void removeArticle(Artikel article)
	{
		// The given article is removed once an entry with a matching lfdNr is found. The break right after the
		// removal stops iteration over a list that was just changed, which would otherwise throw
		// ConcurrentModificationException.
		for(Artikel ur : selectedArticles)
		{
			if(ur.getLfdNr() == article.getLfdNr())
			{
				this.remove(article);
				break;
			}
		}

		// The listener and the list are notified even when no article matched.
		countChanged();
		notifyChange();

		// if there are articles left, focus the search field
		if(this.getCount() > 0)
		{
			searcher.requestFocus();
		}
	}

	/**
	 * Notifies the ListView about data changes
	 */
	public void notifyChange()
	{
		notifyDataSetChanged();
	}

	/**
	 * Adds an article change listener
	 * @param listener The AdapterChangeListener listening the changes
	 */
	public void addCountChangeListener(AdapterChangeListener listener)
	{
		// Only one listener is kept; a second call replaces the first.
		this.listener = listener;
	}

	/**
	 * Tells the change listener that the data set has changed
	 */
	public void countChanged()
	{
		// There is no null check: calling this before addCountChangeListener throws a
		// NullPointerException.
		listener.countChanged();
	}
}
