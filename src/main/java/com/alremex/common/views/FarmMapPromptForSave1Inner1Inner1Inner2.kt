package com.alremex.common.views

class FarmMapPromptForSave1Inner1Inner1Inner2(val outer: FarmMapPromptForSave1Inner1Inner1) :
    Function1<Throwable, Unit> {
    /**
     * Name dialog failed: log it and show the same save error as other steps.
     */
    override fun invoke(error: Throwable) {
        outer.outer.outer.map.logger.severe("Error saving farm report", error)
        outer.outer.outer.dialogUtils.showDialog(outer.outer.outer.activity, "An error occurred - unable to save report")
    }

}
