// Stand-in of the host platform (kd.bos), written for this project: the validators of an operation, which plug-ins may change.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
	private final List<AbstractValidator> validators = new ArrayList<>();

	public List<AbstractValidator> getValidators() {
		return validators;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}
}
