/*
 * Backs a settings list whose first row is a language picker made of chips and whose later rows
 * each show an icon, a title and a description. Rows read from the title, description and icon
 * lists given to the constructor. When a chip is picked, the adapter switches its own context to
 * the new locale, rebuilds the title and description lists from that context, refreshes the list
 * and tells an optional listener. The current language code and the context are shared state that
 * binding, chip styling and labels all read, so both are updated before the lists are rebuilt.
 */
package app.media.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import utils.DensityUtils;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ralrodor.video.audio.converter.R;

import java.util.List;

import locale.Languages;
import locale.LocaleHelper;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Replaced by the locale-adjusted context after each language pick, so later getString calls
   * return text in the new language.
   */
  private Context context;
  private final SharedPreferences preferences;
  /**
   * Assigned fresh from preferences on every language pick.
   */
  private SharedPreferences.Editor editor;
  /**
   * Read once at construction from "font_size", default 14; titles use it as is, while
   * descriptions and chips use two less, so 14 gives 12.
   */
  private final int fontSize;
  /**
   * Current language code such as "en" or "hi"; it decides which chip is checked and which label
   * the first row shows.
   */
  private String language;
  /**
   * Mutated in place by loadItems, so the caller must pass mutable lists; the size of titles sets
   * the row count.
   */
  private final List<String> titles, descriptions;
  /**
   * Indexed by row position for entry rows only and not rebuilt on a language change, so it must
   * keep at least as many entries as titles.
   */
  private final List<Integer> icons;
  /**
   * Optional; every call site checks it for null.
   */
  private LanguageListener listener;

  private class AboutViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView, descriptionView;
    private final FrameLayout rootLayout;
    private final ImageView imageView;

    public AboutViewHolder(View view) {
      super(view);
      this.titleView = view.findViewById(R.id.about_title);
      this.descriptionView = view.findViewById(R.id.about_description);
      this.rootLayout = view.findViewById(R.id.about_root_layout);
      this.imageView = view.findViewById(R.id.about_image_view);
    }
  }

  /**
   * Keeps references to the given lists rather than copies, and reads the font size and current
   * language only once, so a later change to the "font_size" preference does not reach this
   * adapter.
   */
  public LanguageAdapter(
      Context context,
      SharedPreferences preferences,
      List<String> title,
      List<String> description,
      List<Integer> icons) {
    this.context = context;
    this.preferences = preferences;
    this.titles = title;
    this.descriptions = description;
    this.icons = icons;
    this.fontSize = preferences.getInt("font_size", 14);
    this.language = LocaleHelper.getLanguage(context);
  }

  /**
   * Keys on the layout id returned by getItemViewType; any type other than the entry layout gets a
   * language row.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;

    if (viewType == R.layout.about_item_layout) {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.about_item_layout, parent, false);
      holder = new AboutViewHolder(view);
    } else {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.language_item_layout, parent, false);
      holder = new LanguageViewHolder(view);
    }
    return holder;
  }

  /**
   * Only position 0 is the language row and every other position is an entry row, so the first
   * title and description belong to the picker.
   */
  @Override
  public int getItemViewType(int position) {
    return position == 0 ? R.layout.language_item_layout : R.layout.about_item_layout;
  }

  /**
   * Each branch swallows its own exceptions, so a missing list entry leaves that row partly filled
   * instead of crashing the list.
   */
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    try {
      if (holder instanceof AboutViewHolder) {

        try {
          AboutViewHolder aboutViewHolder = (AboutViewHolder) holder;
          // Icons are indexed by adapter position, so entry rows never read icons.get(0), but
          // position 1 already needs at least two icons.
          aboutViewHolder.imageView.setImageResource(icons.get(position));
          aboutViewHolder.titleView.setText(titles.get(position));
          aboutViewHolder.titleView.setTextSize(fontSize);
          aboutViewHolder.descriptionView.setText(descriptions.get(position));
          aboutViewHolder.descriptionView.setTextSize(fontSize - 2);

          // Passes the holder so the click reports its binding position at click time, not the
          // position captured at bind time.
          aboutViewHolder.rootLayout.setOnClickListener(view -> onAboutClick(holder, view));
        } catch (Exception e) {
          e.printStackTrace();
        }

      } else if (holder instanceof LanguageViewHolder) {

        try {
          LanguageViewHolder languageViewHolder = (LanguageViewHolder) holder;
          languageViewHolder.titleView.setText(titles.get(position));
          languageViewHolder.titleView.setTextSize(fontSize);
          languageViewHolder.descriptionView.setText(descriptions.get(position));
          languageViewHolder.descriptionView.setTextSize(fontSize - 2);

          languageViewHolder.englishChip.setText(context.getString(R.string.english));
          languageViewHolder.hindiChip.setText(context.getString(R.string.hindi));
          languageViewHolder.teluguChip.setText(context.getString(R.string.telugu));
          languageViewHolder.bengaliChip.setText(context.getString(R.string.bengali));
          languageViewHolder.marathiChip.setText(context.getString(R.string.marathi));
          languageViewHolder.kannadaChip.setText(context.getString(R.string.kannada));
          languageViewHolder.tamilChip.setText(context.getString(R.string.tamil));

          // Font sizes are set only here on bind; later picks restyle the chips without touching
          // their size.
          updateChips(languageViewHolder.languageGroup, true);
          // Overwrites the description just taken from the list with the name of the current
          // language.
          setLanguageLabel(languageViewHolder.descriptionView, language);

          // Replaces any listener from an earlier bind, so each holder has one handler.
          languageViewHolder.languageGroup.setOnCheckedChangeListener(
              (group, checkedId) -> onLanguageChecked(languageViewHolder, group, checkedId));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Row count follows titles, which loadItems refills with six entries after each pick.
   */
  @Override
  public int getItemCount() {
    return titles.size();
  }

  // Position of the language's chip inside the chip group
  private int languageIndex(String language) {
    // Codes not listed map to 0 just like "en", so an unknown language checks the first chip; the
    // mapping relies on the group's children being in this order.
    switch (language) {
      case "en":
      default:
        return 0;
      case "hi":
        return 1;
      case "te":
        return 2;
      case "bn":
        return 3;
      case "mr":
        return 4;
      case "kn":
        return 5;
      case "ta":
        return 6;
    }
  }

  private void setChipBackground(Chip chip) {
    chip.setChipBackgroundColorResource(R.color.background_color_chip_state_list);
  }

  /**
   * Walks the group's children by index and checks only the one whose index equals
   * languageIndex(language); for example "te" checks the third chip. The checked chip gets no
   * stroke and white text, the others a 1 dp stroke and default black text. Every child must be a
   * Chip, otherwise the cast throws and the rest stay unstyled. changeFont is true only when
   * called from bind.
   */
  private void updateChips(ChipGroup chipGroup, boolean changeFont) {
    try {
      // Converted once outside the loop; the same pixel width applies to every unchecked chip.
      int strokeWidth = DensityUtils.dpToPx(context, 1.0f);
      for (int index = 0; index < chipGroup.getChildCount(); index++) {
        Chip chip = (Chip) chipGroup.getChildAt(index);
        if (languageIndex(language) == index) {
          chip.setChecked(true);
          chip.setChipStrokeWidth(0f);
          chip.setTextColor(ContextCompat.getColor(context, R.color.White));
        } else {
          chip.setChecked(false);
          chip.setChipStrokeWidth(strokeWidth);
          chip.setTextColor(ContextCompat.getColor(context, R.color.project_default_black_color));
        }
        setChipBackground(chip);
        if (changeFont) chip.setTextSize(fontSize - 2);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A code outside the seven listed leaves the text as it was.
   */
  private void setLanguageLabel(TextView view, String language) {
    try {
      switch (language) {
        case "en":
          view.setText(context.getString(R.string.english));
          break;
        case "hi":
          view.setText(context.getString(R.string.hindi));
          break;
        case "te":
          view.setText(context.getString(R.string.telugu));
          break;
        case "bn":
          view.setText(context.getString(R.string.bengali));
          break;
        case "mr":
          view.setText(context.getString(R.string.marathi));
          break;
        case "kn":
          view.setText(context.getString(R.string.kannada));
          break;
        case "ta":
          view.setText(context.getString(R.string.tamil));
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches the checked chip id to a language, swaps the adapter's context for one set to that
   * locale, records the code, rebuilds the row texts and then notifies the listener. An id
   * matching no chip skips all of that but still restyles the chips and resets the stored
   * position.
   */
  private void onLanguageChecked(LanguageViewHolder holder, ChipGroup group, int checkedId) {
    try {
      editor = preferences.edit();
      if (checkedId == R.id.english_chip) {
        // The returned context must replace the field because loadItems reads strings from it;
        // keeping the old one would reload the previous language.
        context = LocaleHelper.setLanguage(context, Languages.ENGLISH);
        language = Languages.ENGLISH;
        // Runs before the listener, so the lists already hold the new strings when the listener is
        // called.
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.hindi_chip) {
        context = LocaleHelper.setLanguage(context, Languages.HINDI);
        language = Languages.HINDI;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.telugu_chip) {
        context = LocaleHelper.setLanguage(context, Languages.TELUGU);
        language = Languages.TELUGU;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.bengali_chip) {
        context = LocaleHelper.setLanguage(context, Languages.BENGALI);
        language = Languages.BENGALI;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.marathi_chip) {
        context = LocaleHelper.setLanguage(context, Languages.MARATHI);
        language = Languages.MARATHI;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.kannada_chip) {
        context = LocaleHelper.setLanguage(context, Languages.KANNADA);
        language = Languages.KANNADA;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      } else if (checkedId == R.id.tamil_chip) {
        context = LocaleHelper.setLanguage(context, Languages.TAMIL);
        language = Languages.TAMIL;
        loadItems();
        if (listener != null) listener.onLanguageChanged(context);
      }
      // changeFont is false because sizes were set on bind and the font size does not change here.
      updateChips(holder.languageGroup, false);
      setLanguageLabel(holder.descriptionView, language);
      // Resets the "font_style_clicked_position" preference to 0 after every pick; apply writes it
      // asynchronously.
      editor.putInt("font_style_clicked_position", 0).apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * getBindingAdapterPosition can be RecyclerView.NO_POSITION if the holder is no longer bound,
   * and the listener receives that value as is.
   */
  private void onAboutClick(RecyclerView.ViewHolder holder, View view) {
    if (listener != null) listener.onItemClick(holder.getBindingAdapterPosition());
  }

  /**
   * Refills the shared lists with six rows in a fixed order: language, rate, feedback, share,
   * version and check update. The first description is always the English label here, but bind
   * replaces it with the current language's name. notifyDataSetChanged then rebinds every row.
   */
  private void loadItems() {
    try {

      // Clearing first keeps the count at six instead of growing on each pick; icons are left as
      // they are.
      titles.clear();
      descriptions.clear();

      titles.add(context.getString(R.string.language));
      descriptions.add(context.getString(R.string.english));
      titles.add(context.getString(R.string.rate_us_capital));
      descriptions.add(context.getString(R.string.rate_us_small));
      titles.add(context.getString(R.string.feedback_capital));
      descriptions.add(context.getString(R.string.feed_back_small));
      titles.add(context.getString(R.string.share_capital));
      descriptions.add(context.getString(R.string.share_description));
      titles.add(context.getString(R.string.version_capital));
      descriptions.add("1.14");
      titles.add(context.getString(R.string.check_update_capital));
      descriptions.add(context.getString(R.string.check_update_small));

      notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds the code read from LocaleHelper at construction until a chip is picked.
   */
  public String getLanguage() {
    return language;
  }

  public void setListener(LanguageListener listener) {
    this.listener = listener;
  }

  /**
   * The chips are looked up by id here, while updateChips matches the checked state by child
   * order.
   */
  private class LanguageViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView, descriptionView;
    private final ChipGroup languageGroup;
    private final Chip englishChip, hindiChip, teluguChip, marathiChip, bengaliChip;
    private final Chip kannadaChip, tamilChip;

    public LanguageViewHolder(View itemView) {
      super(itemView);
      this.titleView = itemView.findViewById(R.id.about_title);
      this.descriptionView = itemView.findViewById(R.id.about_description);
      this.languageGroup = itemView.findViewById(R.id.language_chip_group);
      this.englishChip = itemView.findViewById(R.id.english_chip);
      this.hindiChip = itemView.findViewById(R.id.hindi_chip);
      this.teluguChip = itemView.findViewById(R.id.telugu_chip);
      this.bengaliChip = itemView.findViewById(R.id.bengali_chip);
      this.marathiChip = itemView.findViewById(R.id.marathi_chip);
      this.kannadaChip = itemView.findViewById(R.id.kannada_chip);
      this.tamilChip = itemView.findViewById(R.id.tamil_chip);
    }
  }

  /**
   * onItemClick gets entry-row positions; onLanguageChanged gets the context already switched to
   * the new locale.
   */
  public interface LanguageListener {
    void onItemClick(int position);

    void onLanguageChanged(Context context);
  }
}
