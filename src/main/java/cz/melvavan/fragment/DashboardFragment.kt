/*
 * Builds the dashboard screen from the stored root section and handles leaving the tour. showData
 * selects the root guid, observes the sections once and sorts them by sortIndex. It puts the first
 * section into the collapsing header and turns the rest into list items with separators, followed
 * by an exit item. Confirming the exit dialog calls logOut(true), which unchecks the tour on the
 * server. On success it resets the root guid, wipes the database, prefs and files directory, and
 * opens the login screen.
 */
package cz.melvavan.fragment

import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.load.engine.DiskCacheStrategy

import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.melvavan.MelvavanPrefs
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.R
import cz.melvavan.repository.BaseRepository
import cz.melvavan.widget.MelvavanW
import cz.melvavan.MelvavanNavigationController

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    var dashboarLayoutUtils = DashboardLayoutUtils()

	override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {

		// Uses activity!!, so the adapter can only be created while the fragment is attached to an
		// activity.
		override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

		override fun loadData() {
			super.loadData()

			// Running showData after the base load rebuilds the whole list on every reload.
			showData()
		}

		override fun getFragmentLayoutId() = R.layout.toolbar_dynamic_fragment
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun prepareNavigation(activity: FragmentActivity) {
		super.prepareNavigation(activity)
		(activity as? MainActivity)?.hideToolbar()

		(activity as? MainActivity)?.handleBottomNavigation(true)
	}

	override fun showData() {
		// The section guid must be set before observing, because it selects which sections the
		// eager source emits.
		viewModel.sectionGuid.value = MelvavanPrefs.rootGuid
		observeOnce(viewModel.sectionsEagerForMelvavan) {
			// sortedWith is stable, so sections with equal sortIndex keep their incoming order.
			val sectionsSorted =  it.sortedWith(Comparator { a, b -> compareValues(a.sortIndex, b.sortIndex)})
			val model = MyDynamicWidgetListModel()
			// With no sections, the list holds only the exit item and its separator, and the
			// header is left untouched.
			if (sectionsSorted.isNotEmpty()) {
				sectionsSorted.forEachIndexed { i, section ->
					if (i == 0) {
						// The first section fills the collapsing header instead of a list item
						val thumbnailPath =  PreparatorUtils.getLocalFilePath(section.thumbnailPath?.value ?: "")
						// A null local path leaves the header image as it was. The bitmap skips
						// the memory cache but is kept on disk.
						thumbnailPath?.let {
							GlideApp.with(appContext)
									.asBitmap()
									.load(it)
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.skipMemoryCache(true)
									.placeholder(R.drawable.placeholder)
									.error(R.drawable.placeholder)
									.into(requireView().findViewById<ImageView>(R.id.imageViewCollapsing))
						}
						requireView().findViewById<TextView>(R.id.titleTextView).text = Html.fromHtml(section.title)
						requireView().findViewById<TextView>(R.id.subtitleTextView).text = section.subtitle
					}
					else {
						// Every item also receives the first (header) section. Clicking it
						// requires the navigator to be a MelvavanNavigationController.
						model.add(MelvavanW.listItemWidgetFromSection(section, sectionsSorted.first()) {
							(navigator as MelvavanNavigationController).navigate(section)
						})
						model.add(MelvavanW.separatorWidget())
					}
				}
			}

			val exitWidget = W.listItemWidget(
					"OPUSTIT ZÁJEZD",
					"Změna zájezdu",
					null
			)
			exitWidget.icon = Icon("assets://exit")
			// Only the positive button leads to logOut(true). The neutral button just closes the
			// dialog.
			exitWidget.setOnClickListener {
				val builder = AlertDialog.Builder(it.context)
				builder.setTitle("Upozornění")
				builder.setMessage("V případě, že zvolíte “Opustit zájezd”, opustíte aktuální zájezd a současně nenávratně smažete všechna uložená data.")
				builder.setNeutralButton("Zrušit") { _: DialogInterface, _: Int ->
				}
				builder.setPositiveButton("Opustit zájezd") { dialog: DialogInterface, _ ->
					logOut(true)
					dialog.cancel()
				}
				val dialog: AlertDialog = builder.create()
				dialog.show()
			}
			model.add(exitWidget)
			model.add(MelvavanW.separatorWidget())

			// With no adapter yet, the built model is dropped.
			w.adapter?.updateData(model)
		}
	}

	fun logOut(cleanAll: Boolean = false) {
		// Without a stored tour code, no request is made and nothing changes.
		val tourCode = MelvavanPrefs.tourCode ?: return
		observeOnceWhenFinished(BaseRepository().tourUncheck(tourCode), this) {
			if (it.status == Status.LOADING) {
				// The loading indicator stays visible until a non-loading status arrives.
				w.showLoading()
			} else {
				w.hideLoading()
				if (it.status == Status.SUCCESS) {
					// -1 marks that no tour is selected.
					MelvavanPrefs.rootGuid = -1

					if (cleanAll) {
						// runBlocking waits for the IO work, so the database, prefs and files are
						// gone before navigation to login starts.
						runBlocking {
							withContext(Dispatchers.IO) {
								DB.clearAllTables()
								MelvavanPrefs.deleteAll()

								deleteFiles(requireActivity())
							}
						}
					}

					runBlocking {
						withContext(Dispatchers.Main.immediate) {
							navigator?.clearBackstack()
							(navigator as MelvavanNavigationController).navigateToLogin()
						}
					}
				} else {
					if (it.status == Status.ERROR_CONNECTION) {
						context?.showOkDialog("Chyba připojení", "Prosím zkontrolujte stav Vašeho internetového připojení a opakujte akci.")
					} else {
						// The error text is parsed from the message. When a dialog is shown, the
						// handler returns so the generic "unknown error" dialog does not follow.
						MelvavanTypeConverots().errorFromStr(it.message)?.errorMsg?.let { errorMsg ->
							if (context?.showOkDialog("Chyba", errorMsg) != null) {
								return@observeOnceWhenFinished
							}
						}
						context?.showOkDialog("Chyba", "Neznámá chyba")
					}
				}
			}
		}
	}

	/**
	 * Failures while deleting are printed and swallowed, so logOut continues to the login screen.
	 */
	fun deleteFiles(context: Context) {
		try {
			deleteDir(context.filesDir)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Deletes depth first: children before their directory. Stops at the first failure and returns
	 * false, leaving the remaining entries. For example, dir/{a, b/{c}} removes a, c, b, then dir.
	 * Null or missing paths return false.
	 */
	fun deleteDir(dir: File?): Boolean {
		return if (dir != null && dir.isDirectory) {
			val children = dir.list()
			for (i in children.indices) {
				val success = deleteDir(File(dir, children[i]))
				if (!success) {
					return false
				}
			}
			dir.delete()
		} else if (dir != null && dir.isFile) {
			dir.delete()
		} else {
			false
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

}
