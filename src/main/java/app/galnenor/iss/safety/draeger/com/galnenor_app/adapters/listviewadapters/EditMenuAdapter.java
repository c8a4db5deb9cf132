/*
 * Backs a RecyclerView in which menu buttons are reordered by dragging and switched on or off with
 * a checkbox. Binding a row sets its title and image from ButtonResourceFactory by the button's
 * id, ticks the checkbox from the active flag, and draws a gray stroked border. A touch-down on
 * the row starts a drag through OnStartDragListener. onItemMove and checkbox changes each send the
 * whole list as a local broadcast with action "message" and extra "list". The list given to the
 * constructor is changed in place by moves, toggles and removals, so the caller's list always
 * matches the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.EditMenuHelperAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.OnStartDragListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.ButtonResourceFactory;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuButton;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class EditMenuAdapter
    extends RecyclerView.Adapter<EditMenuAdapter.EditMenuViewHolder>
    implements EditMenuHelperAdapter {

  private final Context context;
  private final OnStartDragListener listener;
  private final List<MenuButton> menuButtons;
  /**
   * Set to the item being bound at the start of onBindViewHolder and read by setButtonResources,
   * so setButtonResources must run after that assignment.
   */
  private MenuButton menuButton;
  private final GalnenorApp app;

  public EditMenuAdapter(
      Context context, List<MenuButton> menuButtons, OnStartDragListener listener,
      GalnenorApp app) {
    this.context = context;
    this.listener = listener;
    this.menuButtons = menuButtons;
    this.app = app;
  }

  @Override
  public EditMenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(context).inflate(R.layout.edit_menu_item, viewGroup, false);
    return new EditMenuViewHolder(v);
  }

  @Override
  public void onBindViewHolder(EditMenuViewHolder editMenuViewHolder, int i) {
    MenuButton item = menuButtons.get(i);
    menuButton = item;
    setButtonResources(editMenuViewHolder);
    // If this changes the checkbox state, the listener set up in the holder runs. It then updates
    // this item's active flag and broadcasts the list.
    editMenuViewHolder.checkBox.setChecked(item.isActive());

    drawBorder(editMenuViewHolder);

    editMenuViewHolder.item.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN starts a drag. Returning false lets other handlers still receive the
        // touch events.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          listener.onStartDrag(editMenuViewHolder);
        }
        return false;

      }
    });

  }

  public void drawBorder(EditMenuViewHolder editMenuViewHolder) {
    LinearLayout view = editMenuViewHolder.wrapper;

    ShapeDrawable drawable = new ShapeDrawable();
    Paint paint = drawable.getPaint();
    paint.setColor(Color.GRAY);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(10);

    view.setBackground(drawable);
  }

  @Override
  public int getItemCount() {
    return menuButtons.size();
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // Rotating the sublist moves the dragged item to the target index and shifts the ones in
    // between by one place. In [A,B,C,D], moving 1 to 3 rotates [B,C,D] left to give [A,C,D,B].
    // Moving 3 to 1 rotates [B,C,D] right to give [A,D,B,C]. Equal positions rotate a one-item
    // sublist, which changes nothing.
    if (fromPosition <= toPosition) {
      Collections.rotate(menuButtons.subList(fromPosition, toPosition + 1), -1);
    } else {
      Collections.rotate(menuButtons.subList(toPosition, fromPosition + 1), 1);
    }
    notifyItemMoved(fromPosition, toPosition);

    // Casting the list to Serializable throws ClassCastException at runtime if the List
    // implementation passed in is not Serializable.
    Intent intent = new Intent("message");
    // add data
    intent.putExtra("list", (Serializable) menuButtons);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    return true;
  }

  @Override
  public void onItemDismiss(int position) {
    // Removes the item from the shared list and notifies the view, but sends no broadcast, unlike
    // moves and checkbox changes.
    menuButtons.remove(position);
    notifyItemRemoved(position);
  }

  private void setButtonResources(EditMenuViewHolder editMenuViewHolder) {
    // A new factory is created on each bind. If the id yields a null resource, the row keeps
    // whatever title and image it already shows.
    ButtonResourceFactory factory = new ButtonResourceFactory(app);
    ButtonResourceFactory.ButtonResource buttonResource =
        factory.getButtonResource(menuButton.getId());

    if (buttonResource != null) {
      editMenuViewHolder.txtTitle.setText(context.getString(buttonResource.getTitleResId()));
      editMenuViewHolder.imageView.setImageDrawable(
          context.getDrawable(buttonResource.getImageResId()));
    }
  }

  public class EditMenuViewHolder extends RecyclerView.ViewHolder {
    private final TextView txtTitle;
    private final LinearLayout item;
    private final LinearLayout wrapper;
    private final ImageView imageView;
    private final CheckBox checkBox;
    /**
     * Starts false for each new holder and is flipped, not copied from the listener argument, on
     * each change. The flipped value is what gets written into the item's active flag.
     */
    private boolean isChecked;

    public EditMenuViewHolder(View itemView) {
      super(itemView);
      txtTitle = itemView.findViewById(R.id.txtTitle);
      item = itemView.findViewById(R.id.editMenuItem);
      imageView = itemView.findViewById(R.id.item_image);
      wrapper = itemView.findViewById(R.id.wrapper);

      final CheckBox checkbox = itemView.findViewById(R.id.checkbox);
      checkBox = checkbox;
      checkbox.setOnCheckedChangeListener(
          (buttonView, isChecked) -> {
            // toggles the holder's own state on every change
            this.isChecked = !this.isChecked;
            // getAdapterPosition returns the row's current index, so after drags the flag is set
            // on the item this row now shows.
            MenuButton menuItem = menuButtons.get(getAdapterPosition());
            menuItem.setActive(this.isChecked);

            Intent intent = new Intent("message");
            intent.putExtra("list", (Serializable) menuButtons);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          }
      );
    }

  }
}
