/*
 * initSynMissionFile works on the exam held by MyApplication and does nothing without one. It
 * builds the step map in three layers, and each layer adds only ids that are not yet present: the
 * saved map first, then full steps from the downloaded step file, then bare placeholders for the
 * ids in examBeginStepIds. The merged map is set on the exam and written back to the step-map
 * file, and the exam itself is persisted.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * After answers were synced from another device the exam was already started there, so its
 * pre-exam steps count as done here too: writes the admission marker (SAVEPATH/<paperId>_<id>.txt)
 * and a step map holding every begin step (SAVEPATH/<step file>.txt), which BeginExamActivity and
 * MissionListActivity read.
 */
public class SynMissionFile {

    public void initSynMissionFile(Context context) {
        MySignUpListResult.Data.PaperName exam = MyApplication.getInstance().getMyExam();
        if (exam == null) {
            return;
        }
        // The marker name joins paperId and id, so paperId 5 and id 9 give 5_9. It is written
        // empty only when missing, so an existing marker is left as it is.
        String admission = exam.getPaperId() + "_" + exam.getId();
        if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + admission + ".txt")) {
            Tools.writeFileData(context, admission, "");
        }

        // Without a step JSON URL only the marker is handled, and the exam is not changed.
        if (exam.getStepJsonModel() == null || exam.getStepJsonModel().getUrl() == null) {
            return;
        }
        String url = exam.getStepJsonModel().getUrl();
        // The last URL segment, so a URL ending in /steps.json gives SAVEPATH/steps.json as the
        // raw file and SAVEPATH/steps.json.txt as the map.
        String stepFile = url.substring(url.lastIndexOf("/") + 1);
        Gson gson = new Gson();

        Map<String, Object> stepMap = new HashMap<>();
        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + stepFile + ".txt")) {
            Map saved = gson.fromJson(Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + stepFile + ".txt"), Map.class);
            if (saved != null) {
                // Saved entries go in first so that their values win over the same ids added
                // below.
                stepMap.putAll(saved);
            }
        }

        // Steps known from the downloaded step file keep their names and types.
        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + stepFile)) {
            StepModel stepModel = gson.fromJson(Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + stepFile), StepModel.class);
            if (stepModel != null && stepModel.getExamBeginList() != null) {
                // The parsed model is also stored on the exam, so it is included when the exam is
                // persisted at the end.
                exam.setStepModel(stepModel);
                for (Object task : stepModel.getExamBeginList()) {
                    List steps = ((StepModel.examBeginListModel) task).getStepList();
                    if (steps == null) {
                        continue;
                    }
                    for (Object step : steps) {
                        StepListModel stepListModel = (StepListModel) step;
                        if (!stepMap.containsKey(stepListModel.getId() + "")) {
                            stepMap.put(stepListModel.getId() + "", stepListModel);
                        }
                    }
                }
            }
        }

        String ids = exam.getStepJsonModel().getExamBeginStepIds();
        if (ids != null) {
            // Ids are split on commas and trimmed, so "3, 4" adds the keys "3" and "4" when they
            // are missing.
            for (String id : Tools.trimArray(ids.split(","))) {
                if (!stepMap.containsKey(id)) {
                    StepListModel stepListModel = new StepListModel();
                    try {
                        stepListModel.setId(Integer.parseInt(id));
                    } catch (NumberFormatException ignored) {
                    }
                    stepMap.put(id, stepListModel);
                }
            }
        }

        // Because every begin step id is now a key, MissionListAdapter.isFinished reports tasks
        // whose steps are all listed as done.
        exam.setStepMapModel(stepMap);
        Tools.persistentExamBeginList(context, gson.toJson(stepMap), stepFile);
        Tools.persistentObject(context, gson.toJson(exam));
    }
}
