/*
 * Binds one weather location card. The presenter drives it through the
 * WeatherLocationPresenter.View callbacks, which set the name, conditions, temperature and
 * notification bell. The holder sends card clicks, bell taps, drags and swipes back to the
 * presenter. Text sizes, icon size and header visibility are captured from the inflated layout at
 * construction, so a card reused for a managed location can undo the enlargement applied to a
 * non-managed one. While visible, the card follows pushStreamObservable to keep the bell current,
 * and the nested Factory inflates each card.
 */
package com.obdaro.android.ui.weather.view.viewholders

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.weather.selector.DragSwipeHolder
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.extensions.toPx
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.Type
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationPresenter
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class WeatherLocationViewHolder(itemView: View,
                                listener: OnSelectedListener?)
    : PresentableViewHolder<WeatherLocationPresenter.View, WeatherLocationPresenter>(itemView), WeatherLocationPresenter.View, Subscribable, DragSwipeHolder {

  /**
   * Read through the WeakRef delegate; every use goes through ?., so a null listener just skips
   * the selection callback.
   */
  private val listener: OnSelectedListener? by WeakRef(listener)
  /**
   * Each lookup fails fast with error(), throwing IllegalStateException that names the id if the
   * view is missing or has another type, so a layout mismatch surfaces when the holder is built
   * rather than on bind.
   */
  private val nearMeIcon: ImageView = itemView.findViewById<View>(R.id.near_me_icon) as? ImageView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.near_me_icon)} and type ImageView")
  private val defaultLocationTextView: TextView = itemView.findViewById<View>(R.id.weather_card_default_text) as? TextView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.weather_card_default_text)} and type TextView")
  private val locationNameView: TextView = itemView.findViewById<View>(R.id.location_name) as? TextView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.location_name)} and type TextView")
  private val conditionIconView: ImageView = itemView.findViewById<View>(R.id.condition_icon) as? ImageView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.condition_icon)} and type ImageView")
  private val conditionDescriptionView: TextView = itemView.findViewById<View>(R.id.condition_name) as? TextView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.condition_name)} and type TextView")
  private val temperatureView: TextView = itemView.findViewById<View>(R.id.temperature) as? TextView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.temperature)} and type TextView")
  private val notificationIconView: ImageView = itemView.findViewById<View>(R.id.bell) as? ImageView
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.bell)} and type ImageView")
  private val favoritesSection: View = itemView.findViewById<View>(R.id.header_section)
      ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_section)} and type View")
  /**
   * Tinted once in init and reused every time the state is ON.
   */
  private var notificationDrawable: Drawable? = null
  // Sizes and visibility as inflated from the layout, restored when a managed item is bound.
  private val defaultNameTextSize = locationNameView.textSize
  /**
   * TextView.textSize is in pixels, which is why setLocationInfo restores these with
   * COMPLEX_UNIT_PX; restoring them as SP would scale them a second time.
   */
  private val defaultTemperatureTextSize = temperatureView.textSize
  private val defaultDescriptionTextSize = conditionDescriptionView.textSize
  private val defaultIconWidth = conditionIconView.layoutParams.width
  private val defaultIconHeight = conditionIconView.layoutParams.height
  private val defaultFavoritesVisibility = favoritesSection.visibility


  /**
   * Live only while the card is visible; replaced on each visibility change.
   */
  private var pushUpdateSub: Subscription? = null

  init {
    // Selection is decided by the presenter, which reports back through setSelected.
    itemView.setOnClickListener { presenter?.setAsSelectedLocation() }
    notificationDrawable = CustomColorManager.getTintedDrawable(context, R.drawable.ic_notification_on)
  }

  override fun onVisibilityChange(visible: Boolean) {
    super.onVisibilityChange(visible)
    // Dropping the old subscription first keeps repeated visible=true calls from stacking
    // listeners; retry() resubscribes after an error so updates keep arriving.
    pushUpdateSub?.unsubscribe()
    if (!visible) return
    pushUpdateSub = pushStreamObservable.observeOn(AndroidSchedulers.mainThread()).retry().subscribe { presenter?.refreshPushState(isWeatherPushEnabled(context)) }
    // Refreshes at once so the bell matches the current setting without waiting for the stream to
    // emit.
    presenter?.refreshPushState(isWeatherPushEnabled(context))
  }

  override fun checkPushEnabled() {
    presenter?.refreshPushState(isWeatherPushEnabled(context))
  }

  override fun setPushState(state: WeatherLocationStreamData.PushState) {
    when (state) {
      // INVISIBLE rather than GONE keeps the bell's space in the row; clearing the click listener
      // stops taps on the hidden icon.
      WeatherLocationStreamData.PushState.DISABLED -> notificationIconView.apply {
        visibility = View.INVISIBLE
        setOnClickListener(null)
        contentDescription = "@null"
      }
      WeatherLocationStreamData.PushState.ON -> notificationIconView.apply {
        visibility = View.VISIBLE
        // A tap asks for the opposite state: ON turns push off and OFF turns it on.
        setOnClickListener { presenter?.setPushEnabled(false) }
        setImageDrawable(notificationDrawable)
        contentDescription = context.getString(R.string.cd_push_alerts_enabled)
      }
      WeatherLocationStreamData.PushState.OFF -> notificationIconView.apply {
        visibility = View.VISIBLE
        setOnClickListener { presenter?.setPushEnabled(true) }
        setImageResource(R.drawable.notification_bell_off)
        contentDescription = context.getString(R.string.cd_push_alerts_disabled)
      }
    }
  }

  override fun setChannelSubscribed(channelId: String, isSubscribed: Boolean) {
    if (isSubscribed) {
      subscribeToWeatherChannel(context, channelId)
    } else {
      unsubscribeFromWeatherChannel(context, channelId)
    }
  }

  override fun setLocationInfo(channelName: String?,
                               channelId: String,
                               type: WeatherLocationStreamData.Type) {

    locationNameView.bindOrHide(channelName, true) { text = it }

    // Managed cards return to the sizes and header visibility captured at construction, using
    // pixel units.
    if (type == Type.MANAGED) {
      locationNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultNameTextSize)
      temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTemperatureTextSize)
      conditionDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultDescriptionTextSize)
      conditionIconView.layoutParams.apply {
        width = defaultIconWidth
        height = defaultIconHeight
      }
      favoritesSection.visibility = defaultFavoritesVisibility
      return
    }

    //Not a managed item: enlarge the text and icon and show the header section
    locationNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
    temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
    conditionDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    conditionIconView.layoutParams.apply {
      width = 30.toPx(context)
      height = 30.toPx(context)
    }
    favoritesSection.visibility = View.VISIBLE
    // RESOLVED shows the near-me icon; any other non-managed type hides it, keeping its space, and
    // shows the default-location text instead.
    if (type == Type.RESOLVED) {
      nearMeIcon.visibility = View.VISIBLE
    } else {
      nearMeIcon.visibility = View.INVISIBLE
      defaultLocationTextView.visibility = View.VISIBLE
    }

  }

  override fun setSelected(isSelected: Boolean, isNewSelection: Boolean) {
    // Only a new selection notifies the listener, so reselecting the current card fires nothing.
    if (isNewSelection) listener?.onLocationSelected()
  }

  /**
   * The error text takes the description slot; a null error leaves it empty.
   */
  override fun clearConditions(error: String?) {
    conditionIconView.setImageDrawable(null)
    temperatureView.text = null
    conditionDescriptionView.text = error
  }

  override fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?) {
    // An alert wins over the normal conditions: its text replaces the description and a bundled
    // alert icon replaces the remote one. run returns the request from load, which into() then
    // binds to the icon view.
    Picasso.get().run {
      if (alert != null) {
        conditionDescriptionView.text = alert
        load(R.drawable.wx_alert_icon)
      } else {
        conditionDescriptionView.text = description
        load(iconUrl)
      }
    }.into(conditionIconView)
  }

  override fun setTemperature(temperature: Int) {
    // The integer is formatted through the temperature_format string resource, for example 21
    // passed as its argument.
    temperatureView.text = context.getString(R.string.temperature_format, temperature)
  }

  // A user's location can be dragged to another's place or swiped away (DragSwipeHelper).
  override fun isDragable(): Boolean = presenter?.isManaged == true

  /**
   * Both drag and swipe are allowed only when a presenter is bound and its item is managed;
   * without a presenter both give false.
   */
  override fun isSwipeable(): Boolean = presenter?.isManaged == true

  override fun onDrag(target: DragSwipeHolder): Boolean {
    // Refuses the move if the target is another holder type or has no presenter. Otherwise it
    // returns moveTo's result, which is false when this holder has no presenter.
    val targetPresenter = (target as? WeatherLocationViewHolder)?.presenter ?: return false
    return presenter?.moveTo(targetPresenter) == true
  }

  override fun onSwiped() {
    // Removal goes through the presenter; with no presenter bound the swipe does nothing.
    presenter?.remove()
  }

  interface OnSelectedListener {
    fun onLocationSelected()
  }

  class Factory(listener: OnSelectedListener?) : ViewHolderFactory<WeatherLocationViewHolder> {
    /**
     * The listener is held through the same delegate and passed as it reads at creation time to
     * each new holder.
     */
    private val listener: OnSelectedListener? by WeakRef(listener)
    override fun createViewHolder(parent: ViewGroup): WeatherLocationViewHolder {
      // The parent supplies layout params, but the view is not attached here.
      val view = LayoutInflater.from(parent.context).inflate(R.layout.wsf_condition_cell, parent, false)
      return WeatherLocationViewHolder(view, listener)
    }

    override fun getViewHolderType() = WeatherLocationViewHolder::class.java
  }
}
