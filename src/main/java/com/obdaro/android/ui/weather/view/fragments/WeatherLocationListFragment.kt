/*
 * Builds the weather location list as a RecyclerView whose adapter chains a StreamAdapter of
 * tutorial cards and location rows with a one-row unit selector. The hosting activity must
 * implement Host, which onAttach checks; Host supplies the WeatherLocationListPresenter. The
 * presenter's items stream refills both adapters on the main thread from onViewCreated until
 * onDestroyView. Taps on cards, rows and units come back through this fragment to the host's
 * presenter or to the host itself. When the fine location permission is already granted, view
 * creation asks the host to resolve the current location.
 */
package com.obdaro.android.ui.weather.view.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.obdaro.android.domain.WeatherAlertConditionsInteractor
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.weather.selector.DragSwipeHelper
import com.obdaro.android.mln.app.ui.weather.selector.UnitSelectorViewHolder
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.view.viewholders.TutorialViewHolder
import com.obdaro.android.ui.weather.view.viewholders.WeatherLocationViewHolder
import com.obdaro.android.ui.weather.viewmodel.TutorialPresenter
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationPresenter
import com.obdaro.mlndata.weather.service.WeatherService
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.lang.ref.WeakReference

/**
 * The list of the user's weather locations, shown by an activity that is its Host: tutorial
 * cards, the located (or default) location, the user's locations (drag to reorder, swipe to
 * remove), then the unit selector row.
 */
class WeatherLocationListFragment : Fragment(), StreamRouter.Acceptor, WeatherLocationViewHolder.OnSelectedListener,
                                    UnitSelectorViewHolder.OnUnitsClickedListener {

    /** The activity that shows this list: it owns the presenter and finds the current location. */
    interface Host {
        val presenter: WeatherLocationListPresenter

        /** A location was picked in the list. */
        fun onLocationSelected()

        fun resolveCurrentLocation()
    }

    /**
     * Read through requireActivity on each use, so it throws while the fragment is detached; the
     * check in onAttach makes a non-Host activity fail early instead of here.
     */
    private val host: Host
        get() = requireActivity() as Host

    private val streamAdapter = StreamAdapter()
    private val unitsAdapter = UnitsAdapter(this)
    private var itemsSub: Subscription? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        check(context is Host) { "Activities that use ${WeatherLocationListFragment::class.java.simpleName} must implement Host" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.location_list
            layoutManager = LinearLayoutManager(context)
            // ConcatAdapter places every stream item before the single unit selector row, so the
            // unit row always ends the list.
            adapter = ConcatAdapter(streamAdapter, unitsAdapter)
            ItemTouchHelper(DragSwipeHelper()).attachToRecyclerView(this)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val presenter = host.presenter
        val service = ModuleManager.weatherModule.service
        val errorText = getString(R.string.wsf_error_on_update)
        // Each item type is registered with a presenter factory and a view holder factory.
        // Location presenters share the host's list presenter, get a fresh alert interactor on the
        // weather service, and get the update error text that they show when their conditions
        // request fails.
        streamAdapter.register(TutorialStreamData::class.java,
            presenters<TutorialStreamData, TutorialPresenter.View, TutorialPresenter> { TutorialPresenter(it) },
            TutorialViewHolder.Factory(this))
        streamAdapter.register(WeatherLocationStreamData::class.java,
            presenters<WeatherLocationStreamData, WeatherLocationPresenter.View, WeatherLocationPresenter> {
                WeatherLocationPresenter(it, presenter, WeatherAlertConditionsInteractor.Impl(service), errorText)
            },
            WeatherLocationViewHolder.Factory(this))
        // Every emission replaces all stream data and re-reads the unit. Since setUnits on the
        // presenter triggers an emission, a unit change also redraws the selector row.
        itemsSub = presenter.items.observeOn(AndroidSchedulers.mainThread()).subscribe { items ->
            streamAdapter.setData(items)
            unitsAdapter.setUnits(presenter.units)
        }
        // Only checks the grant; asking for the permission is left to the REQUEST_LOCATION card,
        // whose accept goes through acceptData.
        val located = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
        if (located == PackageManager.PERMISSION_GRANTED) host.resolveCurrentLocation()
    }

    override fun onDestroyView() {
        itemsSub?.unsubscribe()
        itemsSub = null
        // Unsubscribing first means no late emission refills the list. The adapter is a field that
        // outlives the view, so it is emptied here before the next onViewCreated.
        streamAdapter.setData(emptyList())
        super.onDestroyView()
    }

    override fun acceptData(data: StreamData) {
        // The activity also has to be the permission listener; if it is not one, accepting a card
        // does nothing, not even dismissing it.
        val listener = activity as? PermissionManager.OnPermissionStatusListener ?: return
        host.presenter.acceptData(data, listener)
    }

    override fun dismissData(data: StreamData) = host.presenter.dismissData(data)

    override fun onLocationSelected() = host.onLocationSelected()

    override fun onUnitsClicked(units: WeatherService.Units) = host.presenter.setUnits(units)

    /**
     * Wraps a constructor lambda as a PresenterFactory that accepts every item of the registered
     * type.
     */
    private inline fun <D : StreamData, V, P : ListPresenter<V>> presenters(crossinline create: (D) -> P) =
        object : StreamAdapter.PresenterFactory<D, V, P> {
            override fun createPresenter(data: D): P = create(data)
            override fun canCreate(data: D): Boolean = true
        }

    /** The one unit selector row after the locations. */
    private class UnitsAdapter(listener: UnitSelectorViewHolder.OnUnitsClickedListener) :
        RecyclerView.Adapter<UnitSelectorViewHolder>() {
        private val listener = WeakReference(listener)
        /**
         * Shown only until the first items emission calls setUnits with the presenter's unit.
         */
        private var units = WeatherService.Units.IMPERIAL

        fun setUnits(units: WeatherService.Units) {
            this.units = units
            // Position 0 is the only row, since getItemCount is fixed at one.
            notifyItemChanged(0)
        }

        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UnitSelectorViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.wsf_unit_selection_cell, parent, false), listener)

        override fun onBindViewHolder(holder: UnitSelectorViewHolder, position: Int) = holder.bind(units)
    }
}
