/*
 * Stateless view action that asks the root view to show its survey dialog.
 */
package com.jalberix.wialon.presentation.root

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

object ShowSurveyDialogViewAction : MvpBasePresenter.ViewAction<RootContract.ContractView> {
    override fun run(view: RootContract.ContractView) = view.showSurveyDialog()
}
